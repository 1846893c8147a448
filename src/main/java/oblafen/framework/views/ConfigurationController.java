/*
 * Backs a settings window that shows the server URL, connection timeout and one printer choice per
 * document type, all read from the ConfigurationManager singleton, and writes edits back to it.
 * initializeControls wires the buttons, limits what the text fields accept, loads the stored
 * values and fills each enabled printer combo box from the locally installed printers. onSave
 * checks the URL, the timeout and each visible printer row in a fixed order, stopping at the first
 * gap with an alert and focus. Only when every check passes does it copy the values into the
 * manager, store them and close through the close button. Printer row visibility, set once during
 * initialization, decides which rows onSave checks and writes.
 */
package oblafen.framework.views;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.print.Printer;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import oblafen.framework.config.GlobalProperties;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.support.ConfigurationManager;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationController extends OblafenControllerSupport {
	private final static Logger logger = LoggerFactory.getLogger(ConfigurationController.class);

	@FXML
	private AnchorPane acpRoot;
	@FXML
	private TextField edtConnectionUrl;
	@FXML
	private TextField edtConnectionTimeout;
	/**
	 * Wraps the whole printer section; it is hidden and dropped from layout when no printer row is
	 * enabled.
	 */
	@FXML
	private HBox hbxPrinterConfiguration;
	/**
	 * Each of the eleven printer rows is an HBox, Label and ComboBox triple that setInitPrinter
	 * configures from the property suffix passed with it.
	 */
	@FXML
	private HBox hbxPrinterLISpec;
	@FXML
	private Label lblPrinterLISpec;
	@FXML
	private ComboBox<String> cboPrinterLISpec;
	@FXML
	private HBox hbxPrinterLOSpec;
	@FXML
	private Label lblPrinterLOSpec;
	@FXML
	private ComboBox<String> cboPrinterLOSpec;
	@FXML
	private HBox hbxPrinterRISpec;
	@FXML
	private Label lblPrinterRISpec;
	@FXML
	private ComboBox<String> cboPrinterRISpec;
	@FXML
	private HBox hbxPrinterROSpec;
	@FXML
	private Label lblPrinterROSpec;
	@FXML
	private ComboBox<String> cboPrinterROSpec;
	@FXML
	private HBox hbxPrinterPackingLabel;
	@FXML
	private Label lblPrinterPackingLabel;
	@FXML
	private ComboBox<String> cboPrinterPackingLabel;
	@FXML
	private HBox hbxPrinterPalletLabel;
	@FXML
	private Label lblPrinterPalletLabel;
	@FXML
	private ComboBox<String> cboPrinterPalletLabel;
	@FXML
	private HBox hbxPrinterShipLabel;
	@FXML
	private Label lblPrinterShipLabel;
	@FXML
	private ComboBox<String> cboPrinterShipLabel;
	@FXML
	private HBox hbxPrinterWB01Label;
	@FXML
	private Label lblPrinterWB01Label;
	@FXML
	private ComboBox<String> cboPrinterWB01Label;
	@FXML
	private HBox hbxPrinterWB02Label;
	@FXML
	private Label lblPrinterWB02Label;
	@FXML
	private ComboBox<String> cboPrinterWB02Label;
	@FXML
	private HBox hbxPrinterWB03Label;
	@FXML
	private Label lblPrinterWB03Label;
	@FXML
	private ComboBox<String> cboPrinterWB03Label;
	@FXML
	private HBox hbxPrinterWB04Label;
	@FXML
	private Label lblPrinterWB04Label;
	@FXML
	private ComboBox<String> cboPrinterWB04Label;
	@FXML
	private Button btnClose;
	@FXML
	private Button btnSave;

	/**
	 * Adds nothing beyond the superclass setup.
	 */
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		super.onInitialize(loader, root);
	}

	/**
	 * Runs each time the window is shown, so the cursor always starts in the URL field.
	 */
	public void onShown(ChildWindowEvent event) {
		logger.debug(logger.getName() + " shown...");
		OblafenApp.setFocus(edtConnectionUrl);
	}

	/**
	 * Only logs; it adds no checks before closing.
	 */
	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
	}

	/**
	 * Builds the form; the regex limits the URL field to letters, digits, colon, slash, dot and
	 * hyphen, so characters such as '?', '&' or '_' cannot be typed.
	 */
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");

		btnClose.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Closes the whole program by its id; onSave also reaches this handler through
				// btnClose.fire().
				OblafenApp.closeProgram(getProgramId());
			}
		});

		btnSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onSave();
			}
		});

		// 서버 URL
		OblafenApp.setInit(edtConnectionUrl, "[a-zA-Z0-9:/.-]*");

		// 타임아웃 시간
		OblafenApp.setInit(edtConnectionTimeout, GlobalProperties.getString("INPUT_LIMIT_NUMBER"));

		// Every value shown below comes from this shared singleton, and onSave writes back into
		// the same instance.
		ConfigurationManager cm = ConfigurationManager.getInstance();

		// 서버 URL
		OblafenApp.setValue(edtConnectionUrl, cm.getConnectionUrl());

		// 타임아웃 시간
		OblafenApp.setValue(edtConnectionTimeout, cm.getConnectionTimeout(), false);

		// 테스트 용 - 개발 서버 URL
		if (OblafenApp.isRuntime() == false) {
			// Outside runtime mode only, the URL field gets a shortcut that fills in a local
			// development address.
			edtConnectionUrl.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					// A count above 2 means a triple press or more; a double click leaves the text
					// unchanged.
					if (event.getClickCount() > 2) {
						edtConnectionUrl.setText("http://127.0.0.1:9075");
					}
				}
			});
		}

		// The printer names are gathered once and the same list is offered in every enabled combo
		// box.
		ArrayList<String> printers = new ArrayList<String>();

		for (Printer printer : Printer.getAllPrinters()) {
			printers.add(printer.getName());
		}

		// A null comparator means natural String order, compared by character code, so "Zebra"
		// sorts before "alpha".
		printers.sort(null);

		// Java passes ints by value, so a mutable counter lets each setInitPrinter call report an
		// enabled row; with only SHIP_LABEL and WB_01_LABEL enabled it ends at 2.
		AtomicInteger printerCount = new AtomicInteger(0);

		// LI_SPEC
		setInitPrinter(printers, printerCount, hbxPrinterLISpec, lblPrinterLISpec, cboPrinterLISpec,
				cm.getPrinterLISpec(), "LI_SPEC");

		// LO_SPEC
		setInitPrinter(printers, printerCount, hbxPrinterLOSpec, lblPrinterLOSpec, cboPrinterLOSpec,
				cm.getPrinterLOSpec(), "LO_SPEC");

		// RI_SPEC
		setInitPrinter(printers, printerCount, hbxPrinterRISpec, lblPrinterRISpec, cboPrinterRISpec,
				cm.getPrinterRISpec(), "RI_SPEC");

		// RO_SPEC
		setInitPrinter(printers, printerCount, hbxPrinterROSpec, lblPrinterROSpec, cboPrinterROSpec,
				cm.getPrinterROSpec(), "RO_SPEC");

		// PACKING_LABEL
		setInitPrinter(printers, printerCount, hbxPrinterPackingLabel, lblPrinterPackingLabel, cboPrinterPackingLabel,
				cm.getPrinterPackingLabel(), "PACKING_LABEL");

		// PALLET_LABEL
		setInitPrinter(printers, printerCount, hbxPrinterPalletLabel, lblPrinterPalletLabel, cboPrinterPalletLabel,
				cm.getPrinterPalletLabel(), "PALLET_LABEL");

		// SHIP_LABEL
		setInitPrinter(printers, printerCount, hbxPrinterShipLabel, lblPrinterShipLabel, cboPrinterShipLabel,
				cm.getPrinterShipLabel(), "SHIP_LABEL");

		// WB_01_LABEL
		setInitPrinter(printers, printerCount, hbxPrinterWB01Label, lblPrinterWB01Label, cboPrinterWB01Label,
				cm.getPrinterWB01Label(), "WB_01_LABEL");

		// WB_02_LABEL
		setInitPrinter(printers, printerCount, hbxPrinterWB02Label, lblPrinterWB02Label, cboPrinterWB02Label,
				cm.getPrinterWB02Label(), "WB_02_LABEL");

		// WB_03_LABEL
		setInitPrinter(printers, printerCount, hbxPrinterWB03Label, lblPrinterWB03Label, cboPrinterWB03Label,
				cm.getPrinterWB03Label(), "WB_03_LABEL");

		// WB_04_LABEL
		setInitPrinter(printers, printerCount, hbxPrinterWB04Label, lblPrinterWB04Label, cboPrinterWB04Label,
				cm.getPrinterWB04Label(), "WB_04_LABEL");

		// With no row enabled the section is both hidden and unmanaged, so it takes no space in
		// the layout.
		if (printerCount.get() == 0) {
			hbxPrinterConfiguration.setVisible(false);
			hbxPrinterConfiguration.setManaged(false);
		}
	}

	/**
	 * Checks run top to bottom and the first failure alerts, focuses the field and returns before
	 * anything is written.
	 */
	public void onSave() {
		try {
			ConfigurationManager cm = ConfigurationManager.getInstance();

			if (OblafenApp.isNull(OblafenApp.getValue(edtConnectionUrl))) {
				OblafenApp.alert("서버URL을 입력하십시오.");
				OblafenApp.setFocus(edtConnectionUrl);
				return;
			} else {
				try {
					new URL(OblafenApp.getValue(edtConnectionUrl));
				} catch (Exception e) {
					OblafenApp.alert("서버URL을 정확히 입력하십시오.\n예) http://www.google.co.kr, http://127.0.0.1:8080");
					OblafenApp.setFocus(edtConnectionUrl);
					return;
				}
			}

			// Only emptiness is checked here; the text is converted with toInt when it is stored
			// below.
			if (OblafenApp.isNull(OblafenApp.getValue(edtConnectionTimeout))) {
				OblafenApp.alert("타임아웃 시간을 입력하십시오.");
				OblafenApp.setFocus(edtConnectionTimeout);
				return;
			}

			// A row is checked only when visible, meaning its USE_PRINTER_ flag was true at
			// initialization; hidden rows may have empty combos and are skipped, and the alert
			// names the document using the manager's display name.
			if (hbxPrinterLISpec.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterLISpec))) {
				OblafenApp.alert(cm.getNameLISpec() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterLISpec);
				return;
			}

			if (hbxPrinterLOSpec.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterLOSpec))) {
				OblafenApp.alert(cm.getNameLOSpec() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterLOSpec);
				return;
			}

			if (hbxPrinterRISpec.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterRISpec))) {
				OblafenApp.alert(cm.getNameRISpec() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterRISpec);
				return;
			}

			if (hbxPrinterROSpec.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterROSpec))) {
				OblafenApp.alert(cm.getNameROSpec() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterROSpec);
				return;
			}

			if (hbxPrinterPackingLabel.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterPackingLabel))) {
				OblafenApp.alert(cm.getNamePackingLabel() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterPackingLabel);
				return;
			}

			if (hbxPrinterPalletLabel.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterPalletLabel))) {
				OblafenApp.alert(cm.getNamePalletLabel() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterPalletLabel);
				return;
			}

			if (hbxPrinterShipLabel.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterShipLabel))) {
				OblafenApp.alert(cm.getNameShipLabel() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterShipLabel);
				return;
			}

			if (hbxPrinterWB01Label.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterWB01Label))) {
				OblafenApp.alert(cm.getNameWB01Label() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterWB01Label);
				return;
			}

			if (hbxPrinterWB02Label.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterWB02Label))) {
				OblafenApp.alert(cm.getNameWB02Label() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterWB02Label);
				return;
			}

			if (hbxPrinterWB03Label.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterWB03Label))) {
				OblafenApp.alert(cm.getNameWB03Label() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterWB03Label);
				return;
			}

			if (hbxPrinterWB04Label.isVisible() && OblafenApp.isNull(OblafenApp.getValue(cboPrinterWB04Label))) {
				OblafenApp.alert(cm.getNameWB04Label() + " 출력 프린터를 선택하십시오.");
				OblafenApp.setFocus(cboPrinterWB04Label);
				return;
			}

			// Reached only after all checks pass, so a failed check leaves the manager's values
			// unchanged.
			cm.setConnectionUrl(OblafenApp.getValue(edtConnectionUrl));
			cm.setConnectionTimeout(OblafenApp.toInt(OblafenApp.getValue(edtConnectionTimeout)));

			// Hidden rows are not written, so the manager keeps whatever printer it already held
			// for them.
			if (hbxPrinterLISpec.isVisible()) {
				cm.setPrinterLISpec(OblafenApp.getValue(cboPrinterLISpec));
			}

			if (hbxPrinterLOSpec.isVisible()) {
				cm.setPrinterLOSpec(OblafenApp.getValue(cboPrinterLOSpec));
			}

			if (hbxPrinterRISpec.isVisible()) {
				cm.setPrinterRISpec(OblafenApp.getValue(cboPrinterRISpec));
			}

			if (hbxPrinterROSpec.isVisible()) {
				cm.setPrinterROSpec(OblafenApp.getValue(cboPrinterROSpec));
			}

			if (hbxPrinterPackingLabel.isVisible()) {
				cm.setPrinterPackingLabel(OblafenApp.getValue(cboPrinterPackingLabel));
			}

			if (hbxPrinterPalletLabel.isVisible()) {
				cm.setPrinterPalletLabel(OblafenApp.getValue(cboPrinterPalletLabel));
			}

			if (hbxPrinterShipLabel.isVisible()) {
				cm.setPrinterShipLabel(OblafenApp.getValue(cboPrinterShipLabel));
			}

			if (hbxPrinterWB01Label.isVisible()) {
				cm.setPrinterWB01Label(OblafenApp.getValue(cboPrinterWB01Label));
			}

			if (hbxPrinterWB02Label.isVisible()) {
				cm.setPrinterWB02Label(OblafenApp.getValue(cboPrinterWB02Label));
			}

			if (hbxPrinterWB03Label.isVisible()) {
				cm.setPrinterWB03Label(OblafenApp.getValue(cboPrinterWB03Label));
			}

			if (hbxPrinterWB04Label.isVisible()) {
				cm.setPrinterWB04Label(OblafenApp.getValue(cboPrinterWB04Label));
			}

			// A false result becomes an exception so it lands in the shared catch below; the
			// setters above have already run by this point.
			if (!cm.storeConfiguration()) throw new Exception("설정 파일을 저장하지 못했습니다.");

			OblafenApp.alert("정상적으로 저장되었습니다.");

			// Firing the button runs its action handler, which closes the program after the
			// success alert.
			btnClose.fire();

		} catch (Exception e) {
			// Any failure while saving is logged and shown; the window stays open.
			logger.error(OblafenApp.getErrorMessage("onSave", e));
			OblafenApp.error(e.getMessage());
		}
	}

	/**
	 * Uses propertyName as a key suffix; "LI_SPEC" reads the flag USE_PRINTER_LI_SPEC, which
	 * defaults to false when absent, and the label text PRINTER_NM_LI_SPEC.
	 */
	private void setInitPrinter(ArrayList<String> printers, AtomicInteger usePrinterCount, Parent parent, Label label,
			ComboBox<String> comboBox, String printerName, String propertyName) {
		boolean usePrinter = GlobalProperties.getBoolean("USE_PRINTER_" + propertyName, false);
		// Visible and managed are set together so a disabled row neither shows nor reserves space,
		// and onSave treats it as absent.
		parent.setVisible(usePrinter);
		parent.setManaged(usePrinter);
		if (usePrinter) {
			// Items are appended to the combo's list, so this expects to run once per combo box.
			comboBox.getItems().addAll(printers);
			OblafenApp.setValue(comboBox, printerName);
			OblafenApp.setValue(label, GlobalProperties.getString("PRINTER_NM_" + propertyName));
			// Counts only enabled rows; initializeControls uses the total to decide whether to
			// hide the printer section.
			usePrinterCount.incrementAndGet();
		}
	}
}
