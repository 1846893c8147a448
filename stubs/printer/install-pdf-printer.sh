#!/bin/bash
# Printer stand-in (stub): the label and slip printers the program prints on
# can't be had here, so this script sets up CUPS with cups-pdf and a printer
# named "PDF" that writes every printed job as a PDF file into $HOME/PDF.
# Idempotent; needs root; reads no standard input.
set -euo pipefail
exec </dev/null

PPD=/usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
CONF=/etc/cups/cups-pdf.conf

missing=()
for p in cups cups-bsd printer-driver-cups-pdf; do
	dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q --no-install-recommends "${missing[@]}"
fi

# cups-pdf writes each job as the printing user into Out; ${HOME} is that user's home
# (root's jobs too, checked here), so the printing user finds them in $HOME/PDF.
sed -i -E 's|^#?[[:space:]]*Out[[:space:]].*|Out ${HOME}/PDF|' "$CONF"
mkdir -p "$HOME/PDF"

if ! pgrep -x cupsd >/dev/null; then
	cupsd
fi
for i in $(seq 1 30); do
	lpstat -r 2>/dev/null | grep -q 'is running' && break
	sleep 1
done

if ! lpstat -p PDF >/dev/null 2>&1; then
	lpadmin -p PDF -v cups-pdf:/ -E -P "$PPD"
fi
echo "printer PDF ready, jobs land in $HOME/PDF of the printing user"
