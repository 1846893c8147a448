/*
 * Holds the client's settings as a lazily created singleton and moves them between memory and a
 * properties-style file under the config path. loadConfiguration reads the file once and maps each
 * key through getConfiguration, so a missing key or the marker "X" yields the built-in default.
 * storeConfiguration writes the current fields back and turns values equal to their defaults into
 * "X". Printer fields are written, and shown by toString, only while their USE_PRINTER_* flag in
 * GlobalProperties is on.
 */
package oblafen.framework.support;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Properties;

import oblafen.framework.Consts;
import oblafen.framework.config.GlobalProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection URL and timeout are reached through the getConnectionUrl/setConnectionUrl and timeout
 * accessors from ConfigurationSupport; every other setting is a field declared here.
 */
public class ConfigurationManager extends ConfigurationSupport {	
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);
	
	/**
	 * Bare file name; getConfigFileName(true) hands it with OblafenApp.getConfigPath() to
	 * OblafenApp.getPathName.
	 */
	private static final String CFG_FILE_NAME  = "OblafenScanInspection.cfg";
	/**
	 * Bare jar names; the file-name getters pair them with OblafenApp.getLibraryPath() when a full
	 * name is asked for.
	 */
	public  static final String CORE_FILE_NAME = "oblafen-javafx-core-7.5.0-SNAPSHOT.jar";
	public  static final String APP_FILE_NAME  = "oblafen-scan-inspection-7.5.0.jar";
	/**
	 * Marker meaning "use the default": written for any value equal to its default and read back
	 * as that default, so a file entry of exactly X can never keep the literal value X.
	 */
	private final String DEF_VALUE     = "X";
	/**
	 * Default for SAVE_USER_YN, used both when the key is missing on load and as the comparison
	 * value on save.
	 */
	private final String DEF_SAVE_USER_YN = "N";
	
	/**
	 * Set true only at the end of a load that read every key without throwing; a failure partway
	 * leaves it false even though some fields may already have been overwritten.
	 */
	private boolean loaded = false;
	
	/**
	 * These initial values stay in force when the file is missing, so keep them equal to the
	 * defaults passed to getConfiguration and replaceConfiguration.
	 */
	private String saveUserYn    = DEF_SAVE_USER_YN;
	private String saveUserId    = "";

	// Printer Settings
	private String printerLISpec    = "";
	private String printerLOSpec    = "";
	private String printerRISpec    = "";
	private String printerROSpec    = "";
	
	private String printerPackingLabel = "";
	private String printerPalletLabel  = "";
	private String printerShipLabel    = "";
	private String printerWB01Label = "";
	private String printerWB02Label = "";
	private String printerWB03Label = "";
	private String printerWB04Label = "";
	
	/**
	 * Created on the first getInstance call; the synchronized method keeps two threads from each
	 * building an instance.
	 */
	private static ConfigurationManager instance;
    
    public synchronized static ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }
    
    /**
     * Private, so getInstance is the way to obtain the object.
     */
    private ConfigurationManager() {
    }
    
    public String getCoreFileName() {
    	return getCoreFileName(true);
    }
    
    /**
     * With fullName false only the bare jar name is returned; otherwise the library path and name
     * go to OblafenApp.getPathName.
     */
    public String getCoreFileName(boolean fullName) {
    	return (fullName ? OblafenApp.getPathName(new String[] {OblafenApp.getLibraryPath(), CORE_FILE_NAME}) : CORE_FILE_NAME);
    }

    public String getApplicationFileName() {
    	return getApplicationFileName(true);
    }
    
	public String getApplicationFileName(boolean fullName) {
		return (fullName ? OblafenApp.getPathName(new String[] {OblafenApp.getLibraryPath(), APP_FILE_NAME}) : APP_FILE_NAME);
	}
	
	public String getConfigFileName() {
		return getConfigFileName(true);
	}
    
	/**
	 * Same pattern as the jar names, but joined with the config path; both load and store use the
	 * full form.
	 */
	public String getConfigFileName(boolean fullName) {
		return (fullName ? OblafenApp.getPathName(new String[] {OblafenApp.getConfigPath(), CFG_FILE_NAME}) : CFG_FILE_NAME);
    }
    
	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and ".cfg"
	 * gives "" because a dot at index 0 fails the i>0 test. A name rejected by isNotNull also
	 * gives "".
	 */
	public String getFileExt(String fileName) {
		String result = "";
		if (OblafenApp.isNotNull(fileName)) {
			int i = fileName.lastIndexOf('.');
			if (i>0) {
				result = fileName.substring(i+1);
			}
		}
		return result;
	}

	public String getSaveUserYn() {
		return this.saveUserYn;
	}

	/**
	 * Stored as given, with no check that it is Y or N.
	 */
	public void setSaveUserYn(String saveUserYn) {
		this.saveUserYn = saveUserYn;
	}

	public String getSaveUserId() {
		return this.saveUserId;
	}

	public void setSaveUserId(String saveUserId) {
		this.saveUserId = saveUserId;
	}

	public String getPrinterLISpec() {
		return printerLISpec;
	}

	/**
	 * Display name for this printer slot, read from GlobalProperties with the Korean literal as
	 * the fallback argument; every other getName* method follows this pattern with its own
	 * PRINTER_NM_* key.
	 */
	public String getNameLISpec() {
		return GlobalProperties.getString("PRINTER_NM_LI_SPEC", "입고거래명세서");
	}

	/**
	 * Accepts any name, including null, which replaceConfiguration later writes as an empty value.
	 */
	public void setPrinterLISpec(String printerName) {
		printerLISpec = printerName;
	}

	public String getPrinterLOSpec() {
		return printerLOSpec;
	}

	public String getNameLOSpec() {
		return GlobalProperties.getString("PRINTER_NM_LO_SPEC", "출고거래명세서");
	}

	public void setPrinterLOSpec(String printerName) {
		printerLOSpec = printerName;
	}

	public String getPrinterRISpec() {
		return printerRISpec;
	}

	public String getNameRISpec() {
		return GlobalProperties.getString("PRINTER_NM_RI_SPEC", "반입거래명세서");
	}

	public void setPrinterRISpec(String printerName) {
		printerRISpec = printerName;
	}

	public String getPrinterROSpec() {
		return printerROSpec;
	}

	public String getNameROSpec() {
		return GlobalProperties.getString("PRINTER_NM_RO_SPEC", "반출거래명세서");
	}

	public void setPrinterROSpec(String printerName) {
		printerROSpec = printerName;
	}

	public String getPrinterPackingLabel() {
		return printerPackingLabel;
	}

	public String getNamePackingLabel() {
		return GlobalProperties.getString("PRINTER_NM_PACKING_LABEL", "출고박스라벨");
	}

	public void setPrinterPackingLabel(String printerName) {
		printerPackingLabel = printerName;
	}

	public String getPrinterPalletLabel() {
		return printerPalletLabel;
	}

	public String getNamePalletLabel() {
		return GlobalProperties.getString("PRINTER_NM_PALLET_LABEL", "입고라벨");
	}

	public void setPrinterPalletLabel(String printerName) {
		printerPalletLabel = printerName;
	}

	public String getPrinterShipLabel() {
		return printerShipLabel;
	}

	public String getNameShipLabel() {
		return GlobalProperties.getString("PRINTER_NM_SHIP_LABEL", "적재파렛트라벨");
	}

	public void setPrinterShipLabel(String printerName) {
		printerShipLabel = printerName;
	}

	public String getPrinterWB01Label() {
		return printerWB01Label;
	}

	public String getNameWB01Label() {
		return GlobalProperties.getString("PRINTER_NM_WB_01_LABEL", "택배송장1");
	}

	public void setPrinterWB01Label(String printerName) {
		printerWB01Label = printerName;
	}

	public String getPrinterWB02Label() {
		return printerWB02Label;
	}

	public String getNameWB02Label() {
		return GlobalProperties.getString("PRINTER_NM_WB_02_LABEL", "택배송장2");
	}

	public void setPrinterWB02Label(String printerName) {
		printerWB02Label = printerName;
	}

	public String getPrinterWB03Label() {
		return printerWB03Label;
	}

	public String getNameWB03Label() {
		return GlobalProperties.getString("PRINTER_NM_WB_03_LABEL", "택배송장3");
	}

	public void setPrinterWB03Label(String printerName) {
		printerWB03Label = printerName;
	}

	public String getPrinterWB04Label() {
		return printerWB04Label;
	}

	public String getNameWB04Label() {
		return GlobalProperties.getString("PRINTER_NM_WB_04_LABEL", "택배송장4");
	}

	public void setPrinterWB04Label(String printerName) {
		printerWB04Label = printerName;
	}

	@Override
	public String toString() {
		// Produces the line logged after a load; the printer entries are gated by the same flags
		// that storeConfiguration checks, so the log lists the printer keys a save would write.
		StringBuffer result = new StringBuffer();
		result.append("connectionUrl=").append(getConnectionUrl())
			  .append(", connectionTimeout=").append(getConnectionTimeout())
		      .append(", saveUserYn=").append(saveUserYn)
		      .append(", saveUserId=").append(saveUserId);
		if (GlobalProperties.getBoolean("USE_PRINTER_LI_SPEC", false)) {
			result.append(", printerLISpec=").append(printerLISpec);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_LO_SPEC", false)) {
			result.append(", printerLOSpec=").append(printerLOSpec);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_RI_SPEC", false)) {
			result.append(", printerRISpec=").append(printerRISpec);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_RO_SPEC", false)) {
			result.append(", printerROSpec=").append(printerROSpec);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_PACKING_LABEL", false)) {
			result.append(", printerPackingLabel=").append(printerPackingLabel);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_PALLET_LABEL", false)) {
			result.append(", printerPalletLabel=").append(printerPalletLabel);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_SHIP_LABEL", false)) {
			result.append(", printerShipLabel=").append(printerShipLabel);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_WB_01_LABEL", false)) {
			result.append(", printerWB01Label=").append(printerWB01Label);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_WB_02_LABEL", false)) {
			result.append(", printerWB02Label=").append(printerWB02Label);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_WB_03_LABEL", false)) {
			result.append(", printerWB03Label=").append(printerWB03Label);
		}
		if (GlobalProperties.getBoolean("USE_PRINTER_WB_04_LABEL", false)) {
			result.append(", printerWB04Label=").append(printerWB04Label);
		}
		return result.toString();
	}
	
	/**
	 * Returns defaultValue when the key is absent, through getProperty's fallback, or when the
	 * stored value is the marker; for example SAVE_USER_YN=X yields "N".
	 */
	private String getConfiguration(Properties props, String key, String defaultValue) {
		String result = null;
		try {
			result = props.getProperty(key, defaultValue);
			if (DEF_VALUE.equals(result)) result = defaultValue;
		} catch (Exception e) {
			result = defaultValue;
			logger.error(OblafenApp.getErrorMessage("ConfigurationManager[getConfiguration]", e));
		}
		return result;
	}

	/**
	 * A missing key or "X" becomes the default's text before parsing; a value such as "abc" throws
	 * NumberFormatException, which is logged and replaced by the default, so
	 * CONNECTION_TIMEOUT=abc loads as 30.
	 */
	private int getConfiguration(Properties props, String key, int defaultValue) {
		int result = 0;
		try {
			String strDefaultValue = Integer.toString(defaultValue);
			String value = props.getProperty(key, strDefaultValue);
			if (DEF_VALUE.equals(value)) value = strDefaultValue;
			result = Integer.parseInt(value);
		} catch (Exception e) {
			result = defaultValue;
			logger.error(OblafenApp.getErrorMessage("ConfigurationManager[getConfiguration]", e));
		}
		return result;
	}
	
	/**
	 * This turns a current value into file text. A value equal to the default becomes "X", and
	 * null becomes "". Numbers are written as int, so a fractional Number would lose its fraction.
	 * Backslashes are doubled, as the load reads a backslash as an escape.
	 */
	private String replaceConfiguration(Object defaultValue, Object currentValue) {
		String result = "";
		if (currentValue != null) {
			if (currentValue instanceof String) {
				// Compared with equals, so with "" as the default an empty name is written as X,
				// and that loads back as "".
				result = (currentValue.equals(defaultValue) ? DEF_VALUE : (String)currentValue);
			} else if (currentValue instanceof Number) {
				// Both sides box to Integer, so a timeout of 30 against the default 30 is written
				// as X, while 45 is written as "45".
				result = (currentValue.equals(defaultValue) ? DEF_VALUE : Integer.toString(((Number)currentValue).intValue()));
			} else {
				result = (currentValue.equals(defaultValue) ? DEF_VALUE : currentValue.toString());
			}
		}
		// Example: a printer name \\srv\lbl is written as \\\\srv\\lbl, and Properties.load turns
		// it back into \\srv\lbl.
		return result.replace("\\", "\\\\");
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean loadConfiguration() {
		return loadConfiguration(false);
	}
	
	/**
	 * Once a load has succeeded, later calls return true without rereading the file. A missing
	 * file returns false and leaves every field at its current value.
	 */
	public boolean loadConfiguration(boolean force) {		
		if (loaded) return loaded;
		
		FileInputStream cfgStream = null;
		try {
			String cfgFileName = getConfigFileName();
			File   cfgFile     = new File(cfgFileName);
			if (!cfgFile.exists()) return loaded;
			
			Properties props = new Properties();
		    cfgStream = new FileInputStream(cfgFile);
		    // Reading through an InputStreamReader with Consts.CHARSET lets non-Latin text load as
		    // written, instead of the ISO-8859-1 decoding that Properties.load(InputStream)
		    // applies.
		    props.load(new InputStreamReader(cfgStream, Consts.CHARSET));
		    
		    setConnectionUrl(getConfiguration(props, "CONNECTION_URL", ""));
		    // This 30 must match the 30 passed to replaceConfiguration on save; otherwise a value
		    // equal to the save-side default would be written as X and reload as this one.
		    setConnectionTimeout(getConfiguration(props, "CONNECTION_TIMEOUT", 30));
		    	
			setSaveUserYn(getConfiguration(props, "SAVE_USER_YN", DEF_SAVE_USER_YN));
			setSaveUserId(getConfiguration(props, "SAVE_USER_ID", ""));
			
			setPrinterLISpec(getConfiguration(props, "PRINTER_LI_SPEC", ""));
			setPrinterLOSpec(getConfiguration(props, "PRINTER_LO_SPEC", ""));
			setPrinterRISpec(getConfiguration(props, "PRINTER_RI_SPEC", ""));
			setPrinterROSpec(getConfiguration(props, "PRINTER_RO_SPEC", ""));
			setPrinterPackingLabel(getConfiguration(props, "PRINTER_PACKING_LABEL", ""));
			setPrinterPalletLabel(getConfiguration(props, "PRINTER_PALLET_LABEL", ""));
			setPrinterShipLabel(getConfiguration(props, "PRINTER_SHIP_LABEL", ""));
			setPrinterWB01Label(getConfiguration(props, "PRINTER_WB_01_LABEL", ""));
			setPrinterWB02Label(getConfiguration(props, "PRINTER_WB_02_LABEL", ""));
			setPrinterWB03Label(getConfiguration(props, "PRINTER_WB_03_LABEL", ""));
			setPrinterWB04Label(getConfiguration(props, "PRINTER_WB_04_LABEL", ""));
			
			logger.info("CONFIGURATION: " + this.toString());

			// Reached only after every key was read, which is what makes loaded mean a complete
			// load.
			loaded = true;
		} catch (Exception e) {
			logger.error(OblafenApp.getErrorMessage("ConfigurationManager[loadConfiguration]", e));
		} finally {
		    // Runs on every exit, including the early missing-file return, where cfgStream is
		    // still null.
		    OblafenApp.closeObject(cfgStream);
		}
		return loaded;
	}
	
	/**
	 * This rewrites the whole file with CRLF line endings in Consts.CHARSET. Printer keys whose
	 * flag is off are omitted, so a later load gives them "". Errors are logged, and false tells
	 * the caller that the save failed.
	 */
	public boolean storeConfiguration() {
		BufferedWriter writer = null;
		try {
			File cfgDir = new File(OblafenApp.getConfigPath());
			// If the directory cannot be created, opening the file below throws; that is logged
			// and false is returned.
			if (!cfgDir.exists()) cfgDir.mkdirs();
			String cfgFileName = getConfigFileName();
			File   cfgFile     = new File(cfgFileName);
			
			StringBuffer cfgContents = new StringBuffer();
			// Lines starting with # are comments to Properties.load, so the header, including the
			// save time from new Date(), is skipped when the file is read.
			cfgContents.append("#--<Oblafen Scan Inspection 설정>-------------------------------------------------").append("\r\n")
			           .append("#  [접속 환경 설정]").append("\r\n")
			           .append("#    CONNECTION_URL          : 서버 접속 URL,         기본값 \"\"").append("\r\n")
					   .append("#    CONNECTION_TIMEOUT      : 서버 요청 타임아웃(초), 기본값 30").append("\r\n")
			           .append("#  ").append(new Date()).append("\r\n")
			           .append("#-------------------------------------------------------------------------------").append("\r\n");

			// Properties.load reads the [SERVER] line as a key "[SERVER]" with an empty value;
			// loadConfiguration never asks for that key.
			cfgContents.append("\r\n").append("[SERVER]").append("\r\n")
				.append("CONNECTION_URL=" + replaceConfiguration("", getConnectionUrl())).append("\r\n")
				.append("CONNECTION_TIMEOUT=" + replaceConfiguration(30, getConnectionTimeout())).append("\r\n")
				.append("SAVE_USER_YN=" + replaceConfiguration(DEF_SAVE_USER_YN, getSaveUserYn())).append("\r\n")
				.append("SAVE_USER_ID=" + replaceConfiguration("", getSaveUserId())).append("\r\n");

			if (GlobalProperties.getBoolean("USE_PRINTER_LI_SPEC", false)) {
				cfgContents.append("PRINTER_LI_SPEC=" + replaceConfiguration("", getPrinterLISpec())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_LO_SPEC", false)) {
				cfgContents.append("PRINTER_LO_SPEC=" + replaceConfiguration("", getPrinterLOSpec())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_RI_SPEC", false)) {
				cfgContents.append("PRINTER_RI_SPEC=" + replaceConfiguration("", getPrinterRISpec())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_RO_SPEC", false)) {
				cfgContents.append("PRINTER_RO_SPEC=" + replaceConfiguration("", getPrinterROSpec())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_PACKING_LABEL", false)) {
				cfgContents.append("PRINTER_PACKING_LABEL=" + replaceConfiguration("", getPrinterPackingLabel())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_PALLET_LABEL", false)) {
				cfgContents.append("PRINTER_PALLET_LABEL=" + replaceConfiguration("", getPrinterPalletLabel())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_SHIP_LABEL", false)) {
				cfgContents.append("PRINTER_SHIP_LABEL=" + replaceConfiguration("", getPrinterShipLabel())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_WB_01_LABEL", false)) {
				cfgContents.append("PRINTER_WB_01_LABEL=" + replaceConfiguration("", getPrinterWB01Label())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_WB_02_LABEL", false)) {
				cfgContents.append("PRINTER_WB_02_LABEL=" + replaceConfiguration("", getPrinterWB02Label())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_WB_03_LABEL", false)) {
				cfgContents.append("PRINTER_WB_03_LABEL=" + replaceConfiguration("", getPrinterWB03Label())).append("\r\n");
			}
			if (GlobalProperties.getBoolean("USE_PRINTER_WB_04_LABEL", false)) {
				cfgContents.append("PRINTER_WB_04_LABEL=" + replaceConfiguration("", getPrinterWB04Label())).append("\r\n");
			}
			cfgContents.append("\r\n");
						
			// FileOutputStream truncates any existing file, and the content is built fully
			// beforehand, so a failure while building leaves the old file untouched.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cfgFile), Consts.CHARSET));
			writer.write(cfgContents.toString());
			writer.flush();
			// The finally block still closes the writer after this return.
			return true;
		} catch (Exception e) {
			logger.error(OblafenApp.getErrorMessage("ConfigurationManager[storeConfiguration]", e));
		} finally {
		    OblafenApp.closeObject(writer);
		}
		return false;
	}
		
}
