/*
 * Boots a JavaFX application and forwards window and key events to controllers. The constructor
 * picks the application root and starts log4j2, except on Android. init waits for the storage
 * permission, sets up the platform, application, global properties and configuration, then on
 * desktop takes a file lock so a second copy stops. start attaches the primary stage to
 * WindowManager and loads the root FXML into a ChildWindow. It shows the stage only if that
 * controller initialized. Loading status codes go out in order 0, 100, 200, 300, with 998 or 999
 * sent before an early exit.
 */
package oblafen.framework.app;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javafx.application.Application;
import javafx.application.Preloader;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import oblafen.framework.config.GlobalProperties;
import oblafen.framework.controls.window.ChildWindow;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.platform.PlatformService;
import oblafen.framework.support.ConfigurationManager;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;

import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OblafenApplication extends Application
{

	/**
	 * Static, and assigned only in init once permission is granted, so it stays null until then.
	 */
	private static Logger			logger;
	private PlatformService	   platformService;

	// 중복 실행 방지를 위한 lock file
	private static File             lockFile;
	private static FileChannel      lockFileChannel;
	private static FileLock         lock;

	public OblafenApplication() throws Exception
	{
		// Must be set before Configurator.initialize below, or log4j2 would register its JMX
		// beans.
		System.setProperty("log4j2.disable.jmx", "true");

		// On Android neither OBLAFEN.APP.ROOT nor the log4j2 configuration is set here.
		if (!"Android".equalsIgnoreCase(System.getProperty("javafx.platform")))
		{
			boolean isRuntime = false;
			// When the oblafen.vm property is "runtime", the working directory itself is the
			// application root.
			if ("runtime".equalsIgnoreCase(System.getProperty("oblafen.vm", "")))
			{
				isRuntime = true;
				System.setProperty("OBLAFEN.APP.ROOT", System.getProperty("user.dir"));
			}
			else
			{
				// Outside a runtime VM the root is
				// "<user.dir>/target/oblafen-scan-inspection-7.5.0", e.g. "/work/app" gives
				// "/work/app/target/oblafen-scan-inspection-7.5.0".
				System.setProperty("OBLAFEN.APP.ROOT", getPathName(System.getProperty("user.dir"), "target/" + ConfigurationManager.APP_FILE_NAME.replace(".jar", "")));
			}

			// The classpath URL is turned into a URI string. In runtime mode it points to the
			// sibling file, e.g. ".../framework/config/config-log4j2.xml" becomes
			// ".../framework/config/runtime/config-log4j2.xml".
			String log4jConfiguration = OblafenApp.getResourceUrl("framework/config/config-log4j2.xml").toURI().toString();
			if (isRuntime)
				log4jConfiguration = log4jConfiguration.replace("config-log4j2.xml", "runtime/config-log4j2.xml");
			Configurator.initialize(null, log4jConfiguration);
		}
	}

	@Override
	public void init() throws Exception
	{
		super.init();

		platformService = PlatformService.getInstance();

		// 권한설정
		platformService.checkGrantedPermission();
		try
		{
			// Polls every 500 ms with no timeout. Because the try wraps the loop, an interrupt
			// ends the wait early.
			while (!platformService.isReceivePermissionResult())
				Thread.sleep(500);
		}
		catch(Exception e1) {}

		if (!platformService.isGrantedPermission()) // 권한이 없을 경우 종료
		{
			// The toast stays for about three seconds and is hidden in finally even if the sleep
			// is interrupted.
			platformService.showToast("권한 설정에서 [저장공간]을 활성화해야 프로그램을 사용할 수 있습니다.\n[저장공간]을 사용할 수 있도록 권한을 활성화하십시오.");
			try
			{
				Thread.sleep(3000L);
			}
			catch(Exception e1) {}
			finally
			{
				platformService.hideToast();
			}
			// Status 999 marks a failed start before the settings screen opens and the process
			// exits.
			OblafenApp.sendLoadingStatus(999);
			platformService.showApplicationSettings();
			platformService.exit();
		}

		logger = LoggerFactory.getLogger(OblafenApplication.class);

		OblafenApp.sendLoadingStatus(0);
		logger.info("Application initialization...");

		// Platform, application, global properties and configuration are set up in this order;
		// GlobalProperties values are read later in start.
		platformService.init();

		OblafenApp.init(this);

		GlobalProperties.init();

		OblafenApp.sendLoadingStatus(100);

		OblafenApp.setConfiguration(ConfigurationManager.getInstance());

		// 예외처리시 로그에 생성하기 위해서 필요한 부분
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				logger.error(OblafenApp.getErrorMessage("Thread Uncaught Exception", e));
			}
		});

		// Only desktop builds check the single-instance lock. Failure sends 998 and returns before
		// fonts are loaded.
		if (platformService.isDesktop() && !isRunnableProgram())
		{
			OblafenApp.sendLoadingStatus(998);
			platformService.exit();
			return;
		}

		logger.info(OblafenApp.getRuntimeJavaInfo());
		logger.info(OblafenApp.getRuntimeMemoryInfo());

		OblafenApp.sendLoadingStatus(200);

		// Registers both D2Coding faces so stylesheets can refer to them by family name.
		Font.loadFont(OblafenApp.getResourceToExternalForm("framework/fonts/D2Coding.ttf"), OblafenApp.APP_DEF_FONT_SIZE);
		Font.loadFont(OblafenApp.getResourceToExternalForm("framework/fonts/D2CodingBold.ttf"), OblafenApp.APP_DEF_FONT_SIZE);
	}

	@Override
	public void start(final Stage primaryStage)
	{
		OblafenApp.sendLoadingStatus(300);

		WindowManager windowManager = WindowManager.getInstance();
		windowManager.setPrimaryStage(primaryStage);

		// Primary Stage 활성화/비활성화 감지할 수 있는 Listener 추가
		platformService.addWindowActivateListener(primaryStage, new Callback<Boolean, Boolean>() {

			@Override
			public Boolean call(Boolean activate)
			{
				WindowManager windowManager = WindowManager.getInstance();
				ChildWindow window = windowManager.getActiveWindow();
				if (window==null)
					return false;
				if (activate)
				{
					// 기본 다이얼로그가 표시 중이면 활성화 처리를 하지 않는다.
					if (windowManager.isShowingLoginDialog() || windowManager.isShowingCopyAndSearchDialog() || windowManager.isShowingToastDialog() || windowManager.isShowingProgressDialog())
						return false;

					if (window.getController() instanceof OblafenControllerSupport)
						OblafenApp.runSafe(new Runnable(){
							public void run()
							{
								((OblafenControllerSupport)window.getController()).onWindowActivate();
							}
						});
				}
				else
				{
					// On Android, losing focus sends a synthetic ESCAPE press to the focused node,
					// or to the window itself when nothing has focus.
					if (PlatformService.getInstance().isAndroid())
						OblafenApp.runSafe(new Runnable(){
							public void run()
							{
								EventTarget o = window.getScene().focusOwnerProperty().get();
								if (o==null)
									o = window;
								OblafenApp.fireKeyPressedEvent(window, o, KeyEvent.CHAR_UNDEFINED, KeyCode.ESCAPE);
							}
						});

					if (window.getController() instanceof OblafenControllerSupport)
						OblafenApp.runSafe(new Runnable(){
							public void run()
							{
								((OblafenControllerSupport)window.getController()).onWindowDeactivate();
							}
						});
				}
				return true;
			}
		});

		// Example: a title "Scan" outside runtime mode becomes "Scan - Development".
		String appTitle = GlobalProperties.getString("APPLICATION_TITLE", OblafenApp.APP_TITLE);

		if (!OblafenApp.isRuntime())
			appTitle+=" - Development";

		primaryStage.setTitle(appTitle);
		primaryStage.setMinWidth(OblafenApp.APP_MIN_WIDTH);
		primaryStage.setMinHeight(OblafenApp.APP_MIN_HEIGHT);
		primaryStage.initStyle(StageStyle.DECORATED);
		primaryStage.getIcons().add(windowManager.getDefaultWindowIcon());

		try
		{
			// 모니터 해상도 정보 구하기
			Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

			logger.debug("PrimaryScreen: "+Screen.getPrimary().getDpi()+", "+Screen.getPrimary().getBounds().toString()+", "+Screen.getPrimary().getVisualBounds().toString());

			Scene scene;

			if (platformService.isDesktop())
			{
				// Desktop scenes get the default size with a transparent fill. The stage is
				// centred on the visual bounds: a width of 1920 and a scene width of 1280 give x =
				// 320.
				scene = new Scene(windowManager,OblafenApp.APP_DEF_WIDTH,OblafenApp.APP_DEF_HEIGHT, Color.rgb(0, 0, 0, 0.0));

				// 애플리케이션 창을 모니터 중앙에 위치한다.
				primaryStage.setX((primaryScreenBounds.getWidth() - scene.getWidth()) / 2); // 창위치(x축)
				primaryStage.setY((primaryScreenBounds.getHeight() - scene.getHeight()) / 2); // 창위치(y축)
			}
			else
			{
				// Other platforms fill the whole visual area of the primary screen.
				scene = new Scene(windowManager,primaryScreenBounds.getWidth(),primaryScreenBounds.getHeight(), Color.rgb(0, 0, 0, 0.0));
			}

			scene.getStylesheets().add(OblafenApp.getResourceToExternalForm(GlobalProperties.getString("STYLESHEET_NAME")));

			// Both key handlers look up the active window at event time, so keys always reach
			// whichever window is in front at that moment.
			scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(final KeyEvent event) {
					WindowManager windowManager = WindowManager.getInstance();
					ChildWindow window = windowManager.getActiveWindow();
					if (window != null) {
						if(window.getController() instanceof OblafenControllerSupport)
							OblafenApp.runSafe(new Runnable(){
								@Override
								public void run()
								{
									((OblafenControllerSupport)window.getController()).onWindowKeyPressed(event);
								}
							});
					}
				}
			});

			scene.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(final KeyEvent event) {
					WindowManager windowManager = WindowManager.getInstance();
					ChildWindow window = windowManager.getActiveWindow();
					if (window != null) {
						if(window.getController() instanceof OblafenControllerSupport)
							OblafenApp.runSafe(new Runnable(){
								@Override
								public void run()
								{
									((OblafenControllerSupport)window.getController()).onWindowKeyReleased(event);
								}
							});
					}
				}
			});

			// 루트 뷰 생성 (메인 화면의 기본 레이아웃을 담당할 뷰)
			String fxmlNm = "framework/views/OblafenApplication.fxml";
			// The controller of this FXML must be an OblafenControllerSupport; otherwise the
			// assignment below throws a ClassCastException, which the catch at the end logs.
			FXMLLoader loader = new FXMLLoader(OblafenApp.getResourceUrl(fxmlNm));

			Parent root = loader.load();
			final OblafenControllerSupport controller = loader.getController();
			controller.initialize(loader, root, false);

			// DialogWindow 를 생성한다.
			windowManager.createDefaultDialog();

			// The root view is wrapped as a child window with no title bar or animation that fills
			// the scene.
			final ChildWindow window = new ChildWindow("OblafenApplication", appTitle, root);
			window.setController(controller);

			window.setDisableAnimation(true);
			window.setVisibleTitleBar(false);
			window.setFitToScene(true);
			windowManager.addWindow(window);

			primaryStage.setScene(scene);
			// A stage close request becomes a CHILD_CLOSE_REQUEST for the controller. If the
			// controller consumes it, the stage stays open.
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				public void handle(WindowEvent event)
				{
					ChildWindowEvent childEvent = new ChildWindowEvent(window, ChildWindowEvent.CHILD_CLOSE_REQUEST);
					controller.onCloseRequest(childEvent);
					if (childEvent.isConsumed())
						event.consume();
				}
			});

			// The stage is shown and the splash told to close only when the controller finished
			// initializing; otherwise status 999 is sent and the process exits.
			if (controller.isInitialized())
			{
				// 전체화면 사용여부
				if (GlobalProperties.getBoolean("USE_FULL_SCREEN",false))
				{
					platformService.setFullScreen();
				}

				primaryStage.show();
				// splash 닫기 이벤트 전송(BEFORE_START 단계에 도달했음을 전송한다)
				notifyPreloader(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START));
			}
			else
			{
				OblafenApp.sendLoadingStatus(999);
				platformService.exit();
			}
		}
		catch (Exception e)
		{
			// Any failure while building the scene is only logged, and the stage is not shown.
			logger.error(OblafenApp.getErrorMessage("OblafenApplication[start]", e));
		}
	}

	@Override
	public void stop() throws Exception
	{
		logger.info("Application finalization...");
		try
		{
			super.stop();
		}
		finally
		{
			// Runs even when super.stop throws, so the JVM always ends and the shutdown hook
			// releases the instance lock.
			System.exit(0);
		}
	}

	/**
	 * Joins two path parts with "/" unless the first already ends in ":" or "/". For example
	 * "/work" and "x" give "/work/x", and "C:" and "x" give "C:x". A null part returns the other
	 * part.
	 */
	private String getPathName(String path1, String path2)
	{
		if (path1 == null) return path2;
		if (path2 == null) return path1;

		if (!(path1.endsWith(":") || path1.endsWith("/")))
			path1+="/";

		return path1+path2;
	}

	/**
	 * 현재 프로그램이 실행되지 않았음을 확인한다.
	 *
	 * @return boolean
	 */
	private boolean isRunnableProgram()
	{
		boolean result = false;
		try
		{
			// The lock file sits at "<root>/config/global.lock".
			lockFile = new File(OblafenApp.getPathName(new String[]{OblafenApp.getRootPath(), "config/global.lock"})); //$NON-NLS-1$

			// The lock file is opened as it is, never deleted first: a running instance may hold
			// its lock, and a new file would carry a fresh lock beside it.
			lockFileChannel = new RandomAccessFile(lockFile, "rw").getChannel();
			// tryLock returns null when another process holds the lock. The channel is then closed
			// and the exception below sends control to the catch, so the result is false.
			lock = lockFileChannel.tryLock();
			if (lock == null) {
				lockFileChannel.close();
				throw new RuntimeException("프로그램 실행 중[lock]");
			}

			// Destroy the lock when the JVM is closing
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				public void run()
				{
					try
					{
						if (lock != null)
						{
							lock.release();
							lockFileChannel.close();
							lockFile.delete();
						}
					}
					catch (Exception e)
					{
						logger.error(OblafenApp.getErrorMessage("lock release error", e));
					}
				}
			}));
			// Reached only after the lock is held and the hook is registered.
			result = true;
		}
		catch (Exception ex)
		{
			logger.error(OblafenApp.getErrorMessage("execute error", ex));
		}
		return result;
	}

	public static void main(String[] args)
	{
		// Hands control to JavaFX, which calls the constructor, init and start in that order.
		launch(args);
	}
}
