/*
 * Shows a web page inside a Swing panel by embedding a JavaFX WebView in a JFXPanel, with a back,
 * forward and refresh-or-stop address bar and a status bar. Swing widgets are built and changed on
 * the event dispatch thread, while the WebEngine is driven on the JavaFX thread; uiRunnableQueue
 * carries work between the two, often as FX-then-EDT chains. Engine listeners track title,
 * location, progress and load state. After a successful load the page DOM is scanned for an applet
 * element whose code is WbApplet.class and for bar meta tags, a shell panel may be placed beside
 * the browser, and bar visibility is worked out from popup, page and URL rules. A response the
 * engine cancels before any progress, if it is not HTML, is offered as a file download, and some
 * URLs are passed to an external browser or a new javaws process.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker.State;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.jnlp.BasicService;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance backs either a top-level view (initView) or a popup (initPopupView), and calls its
 * frame back for title updates, popups, other targets and closing.
 */
@SuppressWarnings("restriction")
class WbWebStartContentView extends JPanel {

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

  	private static final long serialVersionUID = 3810100001L;

  	/**
  	 * Receives title updates and popup and named-target requests, and is hidden and disposed when
  	 * the view closes.
  	 */
  	private WbWebStartFrame frame;

  	/**
  	 * Built by shellLayout around the JFX panel and placed in the CENTER; the shell layout adds or
  	 * removes the applet shell panel next to the browser.
  	 */
  	private Container clientAreaContainer;
  	private ShellLayout shellLayout;
  	
  	/**
  	 * Swing host for the JavaFX scene; its scene is set on the FX thread and cleared to null at
  	 * teardown.
  	 */
  	private JFXPanel fxWebViewPanel;    
  	
  	private JPanel addressBarPanel;
  	private JButton backButton;
  	private JButton forwardButton;
  	private JButton refreshOrStopButton;
  	private JTextField addressTxtField;
  	
  	private JPanel statusPanel;
  	private JLabel statusLabel;
  	
  	/**
  	 * Created or adopted on the FX thread and set to null at teardown, so any code that touches
  	 * them after closeViewAndFrame finds null.
  	 */
  	private WebEngine webEngine;
  	private WebHistory webHistory;
  	private WebView webView;
  	/**
  	 * Placed on the page's script object as its view member by loadViewSupportJs, so page script
  	 * can call back into this view.
  	 */
  	private WebViewJsUtil jsViewUtil;
    
    /**
     * Set by DOM inspection when the page holds a matching applet element, and cleared when a new
     * load is scheduled or the view closes; volatile because both threads read it.
     */
    private volatile AppletInstance applet;

    /**
     * Written from engine callbacks and read on the EDT; currentLocation is the last non-empty
     * location, and prevLocation is the page a finished download returns to.
     */
    private volatile String prevLocation;
    private volatile String currentLocation;
    private volatile String title;
    
    /**
     * popupFeatures come from the opener's window features and take priority; profileFeatures come
     * from page meta tags or the shell profile and are reset on each successful load.
     */
    private volatile ViewFeatures profileFeatures = new ViewFeatures();
    private volatile ViewFeatures popupFeatures = new ViewFeatures();
    
    private ImageIcon stopIcon;
    private ImageIcon refreshIcon;
    
    /**
     * Set before a user stop or before a new load replaces a running one, so the CANCELLED state
     * that follows is not taken as an engine cancel that signals a download; cleared when that
     * CANCELLED arrives.
     */
    private volatile boolean userCancelled;
    /**
     * Last workDone value of the load worker, reset to 0 when a load is scheduled; zero at
     * CANCELLED means nothing was rendered.
     */
    private volatile int pageLoadProgress;
    /**
     * Last worker state seen by the state listener, read by the refresh/stop button and loadURL to
     * tell whether a load is in progress.
     */
    private AtomicReference<State> pageLoadState = new AtomicReference<>();
    
    /**
     * Shared by all views and set as window.console on every loaded page.
     */
    private final static JsConsole jsConsole = new JsConsole();
    
    /**
     * Listeners are held in fields so unconfigureWebEngineEvents can remove the same instances it
     * added.
     */
    private ActionListener backBtnListener;
    private ActionListener forwardBtnListener;
    private ActionListener refreshBtnListener;
    private ActionListener addressTxtListener;
    private ChangeListener<String> titleListener;
    private EventHandler<WebEvent<String>> statusListener;
    private ChangeListener<String> locationListener;
    private ChangeListener<Number> progressListener;
    private ChangeListener<Throwable> exceptionListener;
    private EventHandler<WebEvent<String>> alertListener;
    private ChangeListener<State> loadStateListener;
    private Callback<PopupFeatures, WebEngine> popupHandler;
    private Callback<String, Boolean> confirmHandler;
    private Callback<PromptData, String> promptHandler;

    /**
     * Group 1 runs from '|view:' to just before the last '?', group 2 is the view spec and group 3
     * the query; for 'a|view:x:Y?browser=true' group 2 is 'x:Y' and group 3 is 'browser=true'.
     */
    private static Pattern viewQueryPattern = Pattern.compile("(\\|view:(.*))\\?(.+)[\\|]{0,1}");
    /**
     * Matches name=value pairs of letters and digits, each optionally followed by one ';' or '|';
     * 'browser=true;a=1' gives (browser, true) then (a, 1), and a value stops at its first other
     * character, so 'a=b-c' yields (a, b).
     */
    private static Pattern viewQueryParamsPattern = Pattern.compile("([a-zA-Z0-9]+?)=([a-zA-Z0-9]+)[;|\\|]{0,1}");
    private UIThreadRunnableQueue uiRunnableQueue;

    /**
     * Meta names read by handleMetaElement; content that Boolean.valueOf reads as true (any case)
     * shows the bar and any other content hides it.
     */
    private static final String HAS_ADDRESS_BAR_META_TAG = "niagara-webstart-has-address-bar";
    private static final String HAS_STATUS_BAR_META_TAG = "niagara-webstart-has-status-bar";
    /**
     * A path starting with this, after the tunnel prefix is removed, is handed to a new javaws
     * process.
     */
    private static final String WEB_START_JNLP_FILE = "/webstart/wbwebstart.jnlp";
    /**
     * View query names that, with the value true, send the URL to the external browser.
     */
    private static final String RELOAD_APPLET_VIEW_QUERY = "appletReload";
    private static final String BROWSER_VIEW_QUERY = "browser";

    /**
     * Static, so setDebug affects every view; it controls dbg output and the thread checks.
     */
    private static boolean debug = false;

    ////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////
    
    WbWebStartContentView(WbWebStartFrame frame)
    {
    	// Created first, since every thread hop the view makes goes through it.
    	uiRunnableQueue = new UIThreadRunnableQueue();
    	
    	this.frame = frame;
    	// The JS bridge keeps a back reference to this view until removeJavaScriptInteropObjects
    	// clears it.
    	jsViewUtil = new WebViewJsUtil(this);
    }

    ////////////////////////////////////////////////////////////////
    // initialization
    ////////////////////////////////////////////////////////////////
    
    void initView(String address)
    {
    	// Swing parts come first because the FX task queued by createWebViewScene sets a scene on
    	// fxWebViewPanel.
    	createSwingComponents();
    	createWebViewScene();
    	configureSwingEvents();
    	
    	// A malformed start address only prints a stack trace, leaving the view empty with the
    	// address bar still hidden.
    	try {
    		URL url = new URL(address);
    		setAddressTextField(url);
    		loadURL(url);
    		
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
    }
    
    /**
     * Adopts a WebView and engine already returned to the opener's engine by its popup handler, so
     * the page may already be loading or loaded when this runs.
     */
    void initPopupView(final WebView view, final WebEngine engine, final WebHistory history, final Scene scene, PopupFeatures features)
    {
    	expectEventDispatchThread();
    	
    	// A popup opened without toolbar or status forces that bar hidden; otherwise popupFeatures
    	// stays DEFAULT and the page and URL rules decide.
    	if (!features.hasToolbar()) {
    		popupFeatures.addressBarState = ViewFeatureState.HIDE;
    	}
    	if (!features.hasStatus()) {
    		popupFeatures.statusBarState = ViewFeatureState.HIDE;
    	}
    	
    	createSwingComponents();
    	// Carries the engine state captured in the FX step over to the final FX step.
    	final AtomicReference<State> loadState = new AtomicReference<>();
    	
    	Runnable popupRunnable = new Runnable() {
    		@Override
    		public void run() {
    			
    			dbg("new popup view, engine load state -> " + engine.getLoadWorker().getState());
                
    	    	webView = view;
    	    	webEngine = engine;
    	    	webHistory = history;
    	    	fxWebViewPanel.setScene(scene);
    	    	
    	    	configureWebEngine();
    	    	
    	    	String location = engine.getLocation();
    	    	String title = engine.getTitle();
    	    	// The engine may have set its title and location before these listeners existed,
    	    	// so the current values are replayed once.
    	    	if (location != null) 	onLocationChanged(location);
    	    	if (title != null) 		onTitleTextChanged(title);
    	    	
    	    	//capture load state and evaluate for page load after swing events are configured
    	    	loadState.set(engine.getLoadWorker().getState());
    	    	
    	    	// Listeners are attached after the state is captured, so a load that completes
    	    	// later is handled through onLoadStateChanged instead.
    	    	configureWebEngineEvents();
    		}
    	};
    	Runnable swingEventsRunnable = new Runnable() {
    		@Override
    		public void run() {
    			configureSwingEvents();
    		}
    	};
    	Runnable loadedRunnable = new Runnable() {
    		@Override
    		public void run() {
    			// Only a load that had already succeeded when the popup was adopted needs
    			// pageLoaded called here.
    			if (loadState.get() == State.SUCCEEDED) {    				
    				pageLoaded();
    			}
			}
		};
    	
    	// The FX step sets webEngine and webHistory, which the button handlers from
    	// configureSwingEvents use, and the final step checks the captured state once the buttons
    	// are wired.
    	uiRunnableQueue.firstOnFxThread(popupRunnable)
    		.thenOnEdtThread(swingEventsRunnable)
    		.thenOnFxThread(loadedRunnable)
    		.go();
    }
    
    private void createSwingComponents()
    {
    	expectEventDispatchThread();

    	// Address bar sits NORTH, the shell container CENTER and the status bar SOUTH.
    	this.setLayout(new BorderLayout());

    	createAddressBar();
    	createStatusBar();
    	
    	fxWebViewPanel = new JFXPanel();		
		shellLayout = new GridBagShellLayout();
		clientAreaContainer = shellLayout.makeContainer(fxWebViewPanel);

    	this.add(addressBarPanel, BorderLayout.NORTH);
    	this.add(clientAreaContainer, BorderLayout.CENTER);
    	this.add(statusPanel, BorderLayout.SOUTH);
    }
    
    private void createAddressBar()
    {
    	backButton = new JButton(getIconResource("arrowLeft.png"));
    	// Back and forward stay disabled until updateAddressAndStatusBars reads the history.
    	backButton.setEnabled(false);
    	backButton.setMargin(new Insets(5, 5, 5, 5));
    	
    	forwardButton = new JButton(getIconResource("arrowRight.png"));
    	forwardButton.setEnabled(false);
    	forwardButton.setMargin(new Insets(5, 5, 5, 5));
    	
    	refreshIcon = getIconResource("refresh.png");
    	stopIcon = getIconResource("stop.png");
    	
    	// One button switches between refresh and stop icons; refreshBtnListener chooses its
    	// action from pageLoadState, not from the icon shown.
    	refreshOrStopButton = new JButton(refreshIcon);
    	refreshOrStopButton.setMargin(new Insets(5, 5, 5, 5));
    	
    	addressTxtField = new JTextField();
    	
    	// Keeps the field's normal border and adds 3px of padding inside it.
    	CompoundBorder addressBorder = new CompoundBorder(addressTxtField.getBorder(),
    													  BorderFactory.createEmptyBorder(3, 3, 3, 3));
    	addressTxtField.setBorder(addressBorder);
    	
    	addressBarPanel = new JPanel();
    	
    	//assemble toolbar panel using GridBagLayout of individual elements
    	GridBagLayout layout = new GridBagLayout();
    	addressBarPanel.setLayout(layout);
    	
    	// Single row: back, forward, 5px gap, address field, 5px gap, refresh/stop; only the field
    	// has weightx 1.0 and horizontal fill, so it takes all spare width.
    	GridBagConstraints constraints = new GridBagConstraints();
    	constraints.gridx = 0;
    	constraints.gridy = 0;
    	constraints.weightx = 0.0;
    	constraints.weighty = 0.0;
    	addressBarPanel.add(backButton, constraints);
    	
    	constraints.gridx = 1;
    	addressBarPanel.add(forwardButton, constraints);
    	
    	constraints.gridx = 2;
    	addressBarPanel.add(Box.createHorizontalStrut(5), constraints);
    	
    	constraints.gridx = 3;
    	constraints.weightx = 1.0;
    	constraints.fill = GridBagConstraints.HORIZONTAL;
    	addressBarPanel.add(addressTxtField, constraints);
    	
    	constraints.gridx = 4;
    	constraints.weightx = 0.0;
    	constraints.fill = GridBagConstraints.NONE;
    	addressBarPanel.add(Box.createHorizontalStrut(5), constraints);
    	
    	constraints.gridx = 5;
    	addressBarPanel.add(refreshOrStopButton, constraints);
    	
    	// A 2px shadow-coloured line along the bottom edge, plus padding.
    	CompoundBorder barBorder = new CompoundBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, SystemColor.controlShadow),
												      BorderFactory.createEmptyBorder(5, 3, 7, 3));
    	addressBarPanel.setBorder(barBorder);
    	
    	//hidden by default, until we inspect the page's applet dom, so we know if it's
    	//requesting to hide the address bar or status bar
    	addressBarPanel.setVisible(false);
    }
    
    private void createStatusBar()
    {
    	statusLabel = new JLabel("", SwingConstants.LEADING);
    	// The strut is one font line high, so the bar keeps its height even while the label is
    	// empty.
    	FontMetrics fontMetrics = statusLabel.getFontMetrics(statusLabel.getFont());
    	
    	statusPanel = new JPanel();
    	statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.LINE_AXIS));
    	
    	statusPanel.add(statusLabel, BorderLayout.LINE_START);
    	
    	//add vertical strut to provide status bar height
    	statusPanel.add(Box.createVerticalStrut(fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent()));
    	
    	// A 1px shadow-coloured line along the top edge, plus padding.
    	CompoundBorder statusBorder = new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, SystemColor.controlShadow),
												         BorderFactory.createEmptyBorder(3, 5, 3, 5));
    	statusPanel.setBorder(statusBorder);
    }
    
    /**
     * Looks up the image relative to this class's package on the classpath.
     */
    private ImageIcon getIconResource(String name)
    {
    	return new ImageIcon(getClass().getResource(name));
    }
    
    private void configureSwingEvents()
    {
    	expectEventDispatchThread();

    	// Each button handler moves to the FX thread, since WebHistory and WebEngine are used
    	// there.
    	backBtnListener = new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			uiRunnableQueue.onFxThread(new Runnable() {
    				@Override
    				public void run() {
    					// Bounds are checked again because the history can change between the
    					// button being enabled and the click.
    					if (webHistory.getCurrentIndex() > 0) {
    						webHistory.go(-1);
    					}
    				}
    			});
    		}
    	};
    	backButton.addActionListener(backBtnListener);

    	forwardBtnListener = new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			uiRunnableQueue.onFxThread(new Runnable() {
    				@Override
    				public void run() {
    					ObservableList<WebHistory.Entry> entries = webHistory.getEntries();
    					if (webHistory.getCurrentIndex() + 1 < entries.size()) {
    						webHistory.go(+1);
    					}
    				}
    			});
    		}
    	};
    	forwardButton.addActionListener(forwardBtnListener);

    	refreshBtnListener = new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			uiRunnableQueue.onFxThread(new Runnable() {
    				@Override
    				public void run() {
    					// While a load is scheduled or running the button stops it, and
    					// userCancelled marks the CANCELLED that follows as a user stop.
    					State state = pageLoadState.get();
    					if (state == State.RUNNING || state == State.SCHEDULED) {
    						userCancelled = true;
    						webEngine.getLoadWorker().cancel();
    					} else {
    						
    						// Reload uses the last non-empty location, which is kept even when a
    						// load fails.
    						if (currentLocation != null) {
    							webEngine.load(currentLocation);
    						}
    					}
    				}
    			});
    		}
    	};
    	refreshOrStopButton.addActionListener(refreshBtnListener);

    	addressTxtListener = new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			try
                {
    				URL pageLocation = getPageLocation();
    				URL url = new URL(pageLocation, addressTxtField.getText());
    				loadURL(url);

                } catch (MalformedURLException e1) {

                    e1.printStackTrace();
                }
    		}
    	};
    	addressTxtField.addActionListener(addressTxtListener);
    }
    
    private void createWebViewScene()
    {
    	// WebView is created on the FX thread, and listeners are attached before the scene is
    	// shown in the panel.
    	uiRunnableQueue.onFxThread(new Runnable() {
            public void run() {

            	webView = new WebView();
            	webEngine = webView.getEngine();
            	webHistory = webEngine.getHistory();
            	
            	configureWebEngine();
            	configureWebEngineEvents();

        		Scene scene = new Scene(webView);
        		fxWebViewPanel.setScene(scene);                	
            }
        });
    }
    
    private void configureWebEngine()
    {
    	expectFxApplicationThread();
    	// Appends a fixed suffix to the engine's current user agent string.
    	setUserAgent(getUserAgent() + " NiagaraAX/WebStart");
    }
    
    /**
     * Reflection lets this run when the engine has no getUserAgent; null is returned then or when
     * the call fails.
     */
    private String getUserAgent()
    {
		try {
			return (String) webEngine.getClass().getMethod("getUserAgent").invoke(webEngine);	    		
			
		} catch (NoSuchMethodException e) {
			//user agent method not available on this engine, ignore
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}	    	
		
		return null;
    }
    
    /**
     * Does nothing but print when the call fails, and nothing at all when setUserAgent is absent.
     */
    private void setUserAgent(String userAgent)
    {
		try {
			webEngine.getClass().getMethod("setUserAgent", String.class).invoke(webEngine, userAgent);	    		
			
		} catch (NoSuchMethodException e) {
			//user agent method not available on this engine, ignore
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}    	
    }
    
    ////////////////////////////////////////////////////////////////
    // View Teardown
    ////////////////////////////////////////////////////////////////
    
    void closeViewAndFrame()
    {
    	expectEventDispatchThread();
    	
    	// The shell panel is stopped on the EDT before the engine is torn down.
    	tryStopLoadedApplet();
    	
    	Runnable teardownRunnable = new Runnable() {
        	@Override
        	public void run() {
        		try {
        			// Listeners are removed first, so the empty load and scene removal below reach
        			// none of this view's handlers.
        			unconfigureWebEngineEvents();
        			removeJavaScriptInteropObjects();
        			webEngine.load("");
        			fxWebViewPanel.setScene(null);

        	    	// Dropped so the view holds no engine after closing; any exception in these
        	    	// steps is only printed and the frame is still closed.
        	    	webView = null;
        	    	webEngine = null;
        	    	webHistory = null;
                	
                } catch (Exception e1) {
                	
                    e1.printStackTrace();
                }
        	}
        };
        
        Runnable removeViewsRunnable = new Runnable() {
        	@Override
        	public void run() {
        		// Swing removal and frame disposal follow the FX teardown step on the EDT.
        		removeAll();

        		frame.setVisible(false);
        		frame.dispose();
        	}
        };
        
        uiRunnableQueue.firstOnFxThread(teardownRunnable)
        	.thenOnEdtThread(removeViewsRunnable).go();
    }
    
    private void removeJavaScriptInteropObjects()
    {
    	expectFxApplicationThread();
    	
    	// Clearing the bridge's reference cuts page script off from this view; a second call does
    	// nothing because the field is then null.
    	if (jsViewUtil != null) {
    		jsViewUtil.clear();
    		jsViewUtil = null;
    	}    	
    }
    
    private void tryStopLoadedApplet()
    {
    	expectEventDispatchThread();
    	
		try 
		{
			// Does nothing without an applet; the panel exists only once createWbShell has run.
			if (applet != null)
			{
				if (applet.panel != null) {
					
					applet.panel.stop();
					shellLayout.removeShell(applet.panel);
				}
				
				// Cleared only if stopping and removing the shell did not throw; otherwise the
				// exception is printed and applet stays set.
				applet = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}	    	 
    }

    ////////////////////////////////////////////////////////////////
    // WebEngine Configuration & Events
    ////////////////////////////////////////////////////////////////
    
    private void configureWebEngineEvents()
    {
    	// Must run on the FX thread once webEngine is set; the handlers it installs are removed by
    	// unconfigureWebEngineEvents.
    	expectFxApplicationThread();
    	
    	//listens for changes to the html document title
    	
    	titleListener = new ChangeListener<String>() {
    		public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
    						    		
    			onTitleTextChanged(newValue);
    		}
        };
    	webEngine.titleProperty().addListener(titleListener);
    	
    	//listens for status text changes from the page script
    	
    	statusListener = new EventHandler<WebEvent<String>>() {
    		public void handle(WebEvent<String> event) {
    			
    			onStatusTextChanged(event.getData());
    		}
    	};
    	webEngine.setOnStatusChanged(statusListener);
    	
    	//listens for changes to the location / URL
    	
    	locationListener = new ChangeListener<String>() {
    		public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
    						    		
    			onLocationChanged(newValue);
    		}
        };
    	webEngine.locationProperty().addListener(locationListener);
    	
    	//listens for progress of page load tasks
    	
    	progressListener = new ChangeListener<Number>() {
    		public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
    						    		
    			onProgressChanged(newValue);
    		}
        };
    	// workDone feeds pageLoadProgress, which decides whether an engine cancel is treated as a
    	// download.
    	webEngine.getLoadWorker().workDoneProperty().addListener(progressListener);
    	
    	//listens for exceptions that occur during a page load
    	
    	exceptionListener = new ChangeListener<Throwable>() {
    		public void changed(ObservableValue<? extends Throwable> ov, Throwable oldValue, Throwable newValue) {
    						    		
    			onLoadError(newValue);
    		}
        };
    	webEngine.getLoadWorker().exceptionProperty().addListener(exceptionListener);
    	
    	//listens for alert events, we route these to a dialog
    	
    	alertListener = new EventHandler<WebEvent<String>>() {
    		public void handle(WebEvent<String> event) {
    			
    			onEngineAlert(event.getData());    			
    		}    		
    	};
    	webEngine.setOnAlert(alertListener);
    	
    	//listens for page load state changes
    	
    	loadStateListener = new ChangeListener<State>() {
    		public void changed(ObservableValue<? extends State> ov, State oldValue, State newValue) {
    						    		
    			onLoadStateChanged(newValue);    			
    		}    		
    	};
    	webEngine.getLoadWorker().stateProperty().addListener(loadStateListener);
    	
    	//listens for requests to open new browser windows, the frame opens
    	//each one as a popup view
    	
    	popupHandler = new Callback<PopupFeatures, WebEngine>() {
    		@Override
			public WebEngine call(PopupFeatures features)
			{
    			// The popup's WebView is built here on the FX thread and its engine returned at
    			// once so the new page loads into it; the frame receives the view on the EDT to
    			// host it.
    			try {
	    			final WebView popupView = new WebView();
					final Scene popupScene = new Scene(popupView);
					final WebEngine engine = popupView.getEngine();
	    			final WebHistory history = engine.getHistory();
	    			
	    			uiRunnableQueue.onEdtThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					
	    	    			frame.openPopup(popupView, engine, history, popupScene, features);
	    				}
	    			});
	    			
	    			// After an exception null is returned, which tells the engine not to open the
	    			// popup.
	    			return popupView.getEngine();
    				
    			} catch (Exception e) {
    				e.printStackTrace();
    				
    				return null;
    			}
			}    		
    	};
    	webEngine.setCreatePopupHandler(popupHandler);
    	
    	//provides callback for window.confirm() javascript function

    	confirmHandler = new Callback<String, Boolean>() {
    			// Blocks the FX thread with invokeAndWait until the dialog closes, because the
    			// script needs its answer at once.
    			@Override
    			public Boolean call(final String message)
    			{
    				// Starts false, so a failed dialog answers false; OK gives true and Cancel or
    				// closing gives false.
    				final AtomicBoolean res = new AtomicBoolean();
    				try 
    				{
    					SwingUtilities.invokeAndWait(new Runnable() {
    						@Override
    						public void run() {
    							
    							int buttons = JOptionPane.OK_CANCEL_OPTION;
    							int returnCode =  JOptionPane.showConfirmDialog(WbWebStartContentView.this, message, getTitle(), buttons);
    							
    							res.set(returnCode == JOptionPane.OK_OPTION);
    						}
    					});
    				}
    				catch (Exception e) {
    					e.printStackTrace();
    				}
    				
    				return res.get();
    			}
    	};
    	webEngine.setConfirmHandler(confirmHandler);

    	//provides callback for window.prompt() javascript function
    	
    	promptHandler = new Callback<PromptData, String>() {
    		@Override
    		public String call(final PromptData promptData)
    		{
    			// Starts with the default value so a failure still returns it; a cancelled dialog
    			// returns null.
    			final AtomicReference<String> res = new AtomicReference<>(promptData.getDefaultValue());
    			try {
	    			SwingUtilities.invokeAndWait(new Runnable() {
	    				@Override
	    				public void run() {
	    					
	    					String input = JOptionPane.showInputDialog(WbWebStartContentView.this, 
	    																			promptData.getMessage(), 
	    																			promptData.getDefaultValue());
	    					res.set(input);
	    				}
	    			});
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			return res.get();
    		}    		
    	};
    	webEngine.setPromptHandler(promptHandler);
    }
    
    private void unconfigureWebEngineEvents()
    {
    	// Must run on the FX thread before webEngine is set to null; handler properties are set to
    	// null and listeners are removed by identity.
    	expectFxApplicationThread();
    	
    	webEngine.titleProperty().removeListener(titleListener);
    	webEngine.setOnStatusChanged(null);
    	webEngine.locationProperty().removeListener(locationListener);
    	webEngine.getLoadWorker().workDoneProperty().removeListener(progressListener);
    	webEngine.getLoadWorker().exceptionProperty().removeListener(exceptionListener);
    	webEngine.setOnAlert(null);
    	webEngine.getLoadWorker().stateProperty().removeListener(loadStateListener);
    	webEngine.setCreatePopupHandler(null);
    	webEngine.setConfirmHandler(null);
    	webEngine.setPromptHandler(null);
    	
    	// Field references are dropped so no handler instance outlives the engine wiring.
    	titleListener = null;
    	statusListener = null;
    	locationListener = null;
    	progressListener = null;
    	exceptionListener = null;
    	alertListener = null;
    	loadStateListener = null;
    	popupHandler = null;
    	confirmHandler = null;
    	promptHandler = null;
    }
    
    private void onTitleTextChanged(String text)
    {
    	// A null title is stored as an empty string.
    	String newTitle = (text != null) ? text : "";    		    	
    	title = newTitle;
		dbg("title text changed -> " + newTitle);
		
    	// The frame reads the new text back through getTitle.
    	uiRunnableQueue.onEdtThread(new Runnable() {
            public void run() {
            	
            	frame.updateTitle(WbWebStartContentView.this);
            }
        });
    }
    
    private void onStatusTextChanged(String text)
    {
    	updateStatusText(text);
    }
    
    /**
     * Can be called from any thread; the label is set on the EDT.
     */
    void updateStatusText(final String text)
    {
    	uiRunnableQueue.onEdtThread(new Runnable() {
            public void run() {
            	statusLabel.setText(text);
            }
        });
    }
    
    private void onLocationChanged(final String location)
    {
    	dbg("page location changed -> " + location);
    	
    	// Null or empty locations are ignored, so currentLocation always holds the last real
    	// location.
    	if (location == null || location.isEmpty()) return;
    	
    	// Shifts the old location into prevLocation, which a finished download returns to.
    	prevLocation = currentLocation;
    	currentLocation = location;
    	
    	uiRunnableQueue.onEdtThread(new Runnable() {
            public void run() {
            	try               
            	{
            		// A location that is not a valid URL only prints a stack trace and leaves the
            		// field as it was.
            		setAddressTextField(new URL(location));
                    
                } catch (MalformedURLException e) {

                    e.printStackTrace();
                }
            }
        });
    }
    
    private void setAddressTextField(URL url)
    {
    	expectEventDispatchThread();
    	
        addressTxtField.setText(url.toExternalForm());
    }
    
    private void onProgressChanged(Number number)
    {
    	dbg("page load progress -> " + number.intValue() + "%");
    	// Kept as an int; 0 at CANCELLED is what starts a download attempt.
    	pageLoadProgress = number.intValue();
    }
    
    private void onLoadError(final Throwable err)
    {
    	expectFxApplicationThread();
    	
    	dbg("page load error -> " + ((err != null) ? err.getMessage() : ""));
    	
    	// Changes of the exception property to null are ignored.
    	if (err != null) {
    		
    		Runnable failureRunnable = new Runnable() {
    			@Override
    			public void run() {
                    
    				displayPageLoadFailureMessage(err);
    			}
    		};
    		Runnable updateBarsRunnable = new Runnable() {
    			@Override
    			public void run() {
    				
                	updateAddressAndStatusBars();
    			}
    		};
    		
    		// The error page is loaded on the FX thread first, then the bars are recomputed on the
    		// EDT.
    		uiRunnableQueue.firstOnFxThread(failureRunnable)
    			.thenOnEdtThread(updateBarsRunnable).go();
    	}
    }
    
    private void onEngineAlert(final String text)
    {
    	// Unlike confirm and prompt, the alert is not awaited; the script goes on while the dialog
    	// is queued on the EDT.
    	uiRunnableQueue.onEdtThread(new Runnable() {
			@Override
			public void run() {
				
				JOptionPane.showMessageDialog(WbWebStartContentView.this, text, "Alert", JOptionPane.PLAIN_MESSAGE);
			}
		});
    }
    
    private void onLoadStateChanged(final State state)
    {
    	dbg("page load state changed -> " + state);
    	// Stored before acting, so the refresh button and loadURL see the latest state.
    	pageLoadState.set(state);
    	
    	// A new load zeroes progress and stops the current applet shell on the EDT.
    	if (state == State.SCHEDULED)
    	{
    		pageLoadProgress = 0;
    		uiRunnableQueue.onEdtThread(new Runnable() {
    			@Override
    			public void run() {
    				
    				//try and stop applet on EDT
    				tryStopLoadedApplet();
    			}
    		});
    	}
    	else if (state == State.SUCCEEDED)
    	{
    		pageLoaded();
    	}
    	else if (state == State.CANCELLED)
    	{
	    	// Engine cancel with userCancelled false and progress 0 goes to tryFileDownload; with
	    	// progress above 0 nothing happens; a user cancel only clears the flag.
	    	if (!userCancelled) 
	    	{
	    		//the engine cancelled the load before any progress,
	    		//try and handle the content as a file download
	    		
		    	if (pageLoadProgress == 0) {
		    		tryFileDownload();
		    	}
	    	} 
	    	else //user cancelled the load
	    	{
	    		//reset cancelled flag
	    		userCancelled = false;
	    	}
    	}
    	
    	// Wait cursor only while RUNNING; every other state restores the default.
    	webView.cursorProperty()
    		.set(state == State.RUNNING ? Cursor.WAIT : Cursor.DEFAULT);
    	
    	// Called for every state, so the button icon always follows the load.
    	updateSwingUIOnPageStateChange(state);
    }
    
    private void tryFileDownload()
    {
    	expectFxApplicationThread();
    	
		try
		{
			// Opens a second connection to the engine's location, sending the same user agent, to
			// read the headers and later the body.
			URLConnection conn = new URL(webEngine.getLocation()).openConnection();
			conn.setRequestProperty("User-Agent", getUserAgent());
			conn.connect();
			
			// HTML and XHTML responses are left alone; any other content type goes on to the save
			// dialog.
			if (!shouldDoFileDownloadForConnection(conn)) return;
			
			String headerField = conn.getHeaderField("Content-Disposition");
			String fileNameFromHeader = null;
			// A name from Content-Disposition wins; otherwise one is derived from the URL path.
			if (headerField != null)
				fileNameFromHeader = WebStartUtil.getFileNameFromContentDisposition(headerField);
			
			final String filename = 
				(fileNameFromHeader != null) ? fileNameFromHeader : getDefaultDownloadFileName(conn.getURL());
			
			// The connection is already open and is read later by the download worker once the
			// user picks a file.
			uiRunnableQueue.onEdtThread(new Runnable()
			{
				@Override
				public void run()
				{
					JFileChooser chooser = new JFileChooser();
					chooser.setSelectedFile(new File(filename));

					if (chooser.showSaveDialog(WbWebStartContentView.this) == JFileChooser.APPROVE_OPTION)
					{
						// An existing file is replaced only after a Yes in the localized confirm
						// dialog.
						boolean startDownload = true;

						//confirm file replacement if necessary
						if (chooser.getSelectedFile().exists())
						{
							WbWebStartApp app = WbWebStartApp.instance();
							
							String msgPattern = app.getLexString("lexFileReplaceMsg", "Replace file \"{0}\"?");
							String title = app.getLexString("lexFileReplaceTitle", "Confirm File Replace");
									
							String message = MessageFormat.format(msgPattern, chooser.getSelectedFile().getName());
							
							if (JOptionPane.showConfirmDialog(WbWebStartContentView.this, message, title, JOptionPane.YES_NO_OPTION) 
									!= JOptionPane.YES_OPTION) 
							{
								startDownload = false;
							}
						}
						
						//start worker to download the file
						if (startDownload) {
							startFileDownloadWorker(conn, chooser.getSelectedFile()); 
						}
					}

					// The icon is reset whether or not the user saved the file.
					updateSwingUIOnPageStateChange(pageLoadState.get());
				}
			});
			
			// The wait cursor is cleared as soon as the save dialog has been queued.
			webView.cursorProperty().set(Cursor.DEFAULT);
			
		}
		catch (IOException e) {
			
			// Connection failures are only printed; no dialog is shown.
			System.err.println("ERROR: Failed to start file download - " + e.getMessage());
			e.printStackTrace();
		}
    }
    
    private boolean shouldDoFileDownloadForConnection(URLConnection connection)
    {
    	// Parameters after ';' are dropped, so 'text/html; charset=UTF-8' becomes 'text/html' and
    	// is not downloaded.
    	String contentType = connection.getContentType().toLowerCase();
    	int semicolonIndex = contentType.indexOf(';');
    	
    	if (semicolonIndex > -1) {
    		contentType = contentType.substring(0, semicolonIndex).trim();
    	}
    	
    	return !"text/html".equals(contentType) &&
    		   !"application/xhtml+xml".equals(contentType);
    }

    private String getDefaultDownloadFileName(URL url)
    {
    	// Works on the path after the tunnel prefix.
    	String fnStr = stripTunnelPrefix(url);
    	
        if (fnStr != null)
        {
            // For '/ord?' paths the query carries the target, so the query is used as the name
            // source.
            if (fnStr.startsWith("/ord?") && url.getQuery() != null)
                fnStr = url.getQuery();

            try
            {
                // Percent escapes are decoded; UTF-8 is always supported, so the catch is never
                // reached.
                fnStr = URLDecoder.decode(fnStr,"UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }

            return cleanDownloadFileName(fnStr);

        }

        // Reached only when stripTunnelPrefix returns null.
        throw new IllegalArgumentException();
    }
    
    /**
     * Takes the supplied path string from a URL and strips out extraneous 
     * prefixes and suffixes and leaves just the file name.
     * 
     * @param fileName
     * @return
     */
    protected static String cleanDownloadFileName(String fileName)
    {
    	// Keeps the text after the last slash unless that slash is the final character, so
    	// 'a/b/report.csv' gives 'report.csv' and 'a/b/' is left whole.
    	int lastSlash = fileName.lastIndexOf('/');
    	if (lastSlash > -1 && fileName.length() > (lastSlash + 1)) {
    		fileName = fileName.substring(lastSlash + 1);
    	}
    	
    	// Drops a leading 'file:!' or 'file:^'.
    	fileName = fileName.replaceFirst("^file:(!|\\^)", "");
    	
		// Cuts from '|view:' onward; 'file:^x.txt|view:v' ends as 'x.txt'.
		int viewIndex = fileName.indexOf("|view:");
		if (viewIndex > -1) fileName = fileName.substring(0, viewIndex);
		
    	return fileName;
    }
    
    private void startFileDownloadWorker(final URLConnection conn, final File dest)
    {
    	expectEventDispatchThread();
    	
		final WbDownloadDialog progressDialog = new WbDownloadDialog(frame);
    	// Minus one when the server sends no length, in which case progress is never set.
    	final long contentLength = conn.getContentLengthLong();
    	final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {

				OutputStream output = null;
				InputStream input = null;
				boolean downloadSucceeded = false;
				// The download goes to a temp file first, so dest is changed only after a
				// complete, uncancelled download.
				final File tempFile = File.createTempFile("niagara-wbdownload", null);
				
				try
				{
					input = new BufferedInputStream(conn.getInputStream());
					output = new BufferedOutputStream(new FileOutputStream(tempFile));
					
					int read = 0;
					byte[] bytes = new byte[4096];
					long totalRead = 0;
					
					// Cancellation is checked between 4096-byte reads.
					while (!isCancelled() && ((read = input.read(bytes)) > -1))
					{
						totalRead += read;
						output.write(bytes, 0, read);
						
						if (contentLength > -1) {
							// Percent is capped at 100; 2048 of 8192 bytes gives 25.
							setProgress(Math.min(((int) ((totalRead / (double) contentLength) * 100.0)), 100));
						}
					}
					
					// Success only when the stream ended without a cancel.
					if (!isCancelled()) {						
						downloadSucceeded = true;
					}
				}
				catch (Exception e) {
					System.err.println("ERROR: Failed to download file: " + e.getMessage());
					e.printStackTrace();
				}
				finally
				{	
					if (input != null) input.close();
					if (output != null) output.close();
					
					// finish runs in the finally block, so the temp file is removed after a read
					// or write error too.
					finish(downloadSucceeded, tempFile, dest);
				}
				
				return null;
			}

			private void finish(boolean succeeded, File tempFile, File dest)
			{
				try
				{
					if (succeeded)
					{
						// An existing dest is deleted before the move; if deletion fails dest is
						// left untouched and the temp file is discarded.
						boolean canRename = true;
						
						if (dest.exists()) 
						{
							if (!dest.delete())
							{
								canRename = false;
								System.err.println("ERROR: Failed to remove existing file - " + dest.getName());
							}
						}
						
						if (canRename)
						{
							// When renaming fails, for example across file systems, the bytes are
							// copied instead.
							if (!tempFile.renameTo(dest)) {
								Files.copy(tempFile.toPath(), dest.toPath());
							}
						}
					}
					
					// The temp file is removed in every case where it still exists.
					if (tempFile.exists()) 
					{
						if (!tempFile.delete()) { 
							System.err.println("ERROR: Failed to delete temporary file - " + tempFile.getName());
						}
					}
				}
				catch (Exception e_) {
					e_.printStackTrace();
				}
			}
			
			@Override 
			protected void done() 
			{
				// done runs on the EDT after the background work, whether it finished, failed or
				// was cancelled.
				progressDialog.complete();
				
				// Loads prevLocation, the page before the download URL, back into this view
				// through showDocument.
				uiRunnableQueue.onFxThread(new Runnable()
				{
					public void run() {
						try
						{
							if (prevLocation != null) 
								showDocument(new URL(prevLocation), "_self");
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});		
			}
		};
		
		ActionListener cancelListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// cancel(false) lets the loop stop at its next isCancelled check rather than
				// interrupting a read.
				worker.cancel(false);
			}
		};
		
		progressDialog.init(dest.getName(), contentLength);
		progressDialog.setCancelListener(cancelListener);
		progressDialog.setLocationRelativeTo(frame);
		progressDialog.setVisible(true);
		
		// SwingWorker fires progress changes on the EDT; each one updates the dialog's percentage.
		worker.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				
				if ("progress".equals(evt.getPropertyName())) {
					progressDialog.updateProgressBarPercent((Integer) evt.getNewValue());
				}				
			}
		});
		
		worker.execute();
    }
    
    private void updateSwingUIOnPageStateChange(final State loadState)
    {
    	uiRunnableQueue.onEdtThread(new Runnable() {
			@Override
			public void run() {
			 
				// Stop icon while scheduled or running; refresh for every other state.
				if (loadState == State.SCHEDULED || loadState == State.RUNNING) {
			  	 	refreshOrStopButton.setIcon(stopIcon);
			  	 	
			  	 } else {
			  	 	refreshOrStopButton.setIcon(refreshIcon);
			  	 }
			}
		});
    }
    
    private void pageLoaded()
    {
    	//nothing to do without a page location
    	if (webEngine.getLocation() == null || 
    		webEngine.getLocation().isEmpty())
    	{
    		return;
    	}
    	
    	Runnable fxLoadedRunnable = new Runnable() {
    		@Override
    		public void run() {
    			
    			// The support script is installed again on each load because every new page brings
    			// a new window object.
    			loadViewSupportJs(); 
                
                // The login or logout page shows a local login option only when matchesCodeBaseURL
                // reports no match for the page.
                if (isLoginOrLogoutPage(getPageLocation()))
                {
                	//show the local login button option if the page
                	//does not match the code base host
                	
                	if (!WbWebStartApp.instance().matchesCodeBaseURL(getPageLocation(), true))
                	{
                		// Makes the page's webStartLogin element visible by removing its hidden
                		// class name.
                		webEngine.executeScript("var e = document.getElementById('webStartLogin');" +
                								"if (e) { e.className = e.className.replace('webStartJnlpDownloadHidden', ''); }");
                	}
                }
                
                //reset profile from previous page so page dom starts fresh
                
                profileFeatures.addressBarState = ViewFeatureState.DEFAULT;
                profileFeatures.statusBarState = ViewFeatureState.DEFAULT;
                
                //inspect page for applet and meta tags
                
                inspectPageDom(webEngine.getDocument());
                
                // applet was set, or left null, by inspectPageDom just above.
                if (applet != null) 
                {
                	dbg("found applet in page");
                }
    		}
    	};
    	
    	Runnable edtLoadedRunnable = new Runnable() {
    		@Override
    		public void run() {
    			
                if (applet != null) 
                {
                	// Runs on the EDT after the FX step has set applet.
                	createWbShell();
                	
                	//when launched with a workbench profile the shell reports the bar states once started,
                	//otherwise update them now
                	if (!applet.userHasWorkbenchProfile()) {
                		
                		updateAddressAndStatusBars();
                	}
                }
                else //show address / URL bars based on any explicit request from the page or its defaults
                {
                	updateAddressAndStatusBars();
                }
    		}
    	};
    	
    	uiRunnableQueue.firstOnFxThread(fxLoadedRunnable)
    		.thenOnEdtThread(edtLoadedRunnable).go();
    }
    
    void updateAddressAndStatusBars()
    {
    	expectEventDispatchThread();
    	
		//update button enablement

		String location = webEngine.getLocation();
		if (location != null) 
		{
			// Same bounds as the button handlers: back when index > 0, forward when index + 1 <
			// entries; index 1 of 3 entries enables both.
			int currentIndex = webHistory.getCurrentIndex();
			
			boolean canGoBack = currentIndex > 0;
			boolean canGoForward = currentIndex + 1 < webHistory.getEntries().size();
			
			//an empty location means the load failed, fall back to the previous location
			if (location.isEmpty()) {
				location = currentLocation;
			}
			
    		backButton.setEnabled(canGoBack);
    		forwardButton.setEnabled(canGoForward);
    		
    		// Whenever a location exists the button returns to refresh, since this runs after a
    		// load has ended.
    		refreshOrStopButton.setIcon(refreshIcon);
		}
		
		// A null location leaves the buttons as they are but still decides bar visibility.
		addressBarPanel.setVisible(showAddressBar(location));
		statusPanel.setVisible(showStatusBar());
    }
    
    private boolean showStatusBar()
    {
    	// A popup request wins over the page or profile; the status bar is shown unless the
    	// deciding state is HIDE, so DEFAULT means shown.
    	if (popupFeatures.statusBarState != ViewFeatureState.DEFAULT) {
    	
			return popupFeatures.statusBarState != ViewFeatureState.HIDE;
    		
    	} else {
    		
	    	return profileFeatures.statusBarState != ViewFeatureState.HIDE;
    	}    	
    }
    
    private boolean showAddressBar(String location)
    {
    	// With no location the address bar is always shown.
    	if (location == null || location.isEmpty()) return true;
    	
    	// Order of rules: popup features, then page or profile features, then the URL checks.
    	if (popupFeatures.addressBarState != ViewFeatureState.DEFAULT) {
    	
			return popupFeatures.addressBarState == ViewFeatureState.SHOW;
    		
    	} else if (profileFeatures.addressBarState != ViewFeatureState.DEFAULT) {
    		
	    	return profileFeatures.addressBarState == ViewFeatureState.SHOW;
    	}
    	
    	//no explicit directions from the page content, so evaluate the urls to see if they
    	//hide the address bar
    	
    	try {
    		URL url = new URL(location);
    		
    		//if at url that matches the code base host, and position is at the login/logout page
    		//hide the address bar.

			if (isLoginOrLogoutPage(url) && 
	    		WbWebStartApp.instance().matchesCodeBaseURL(url, true)) 
			{
				return false; 
				
			} else if (applet != null && 
					   applet.userHasWorkbenchProfile()) 
			{
				//a workbench profile shell is launched, hide the address bar
				
				return false;
			}
    	
    	} catch (MalformedURLException e) {
    		
    		// A location that is not a valid URL shows the bar.
    		return true;
    	}
    	
    	return true;
    }
    
    ////////////////////////////////////////////////////////////////
    // JavaScript Support & Interop
    ////////////////////////////////////////////////////////////////
    
    private void loadViewSupportJs()
    {
    	expectFxApplicationThread();
    	
    	// Creates a fresh object on window and returns window itself, so members can be set on
    	// both.
    	JSObject object = (JSObject) webEngine.executeScript("window.niagaraWebstart = {}; window;");
    	
    	// Routes page console.log calls to JsConsole.
    	object.setMember("console", jsConsole);
    	
    	JSObject wsObj = (JSObject) object.getMember("niagaraWebstart");
    	wsObj.setMember("view", jsViewUtil);
    	
    	InputStream inputStream = null;
		try {
			// Read from the classpath root; lines are joined with no newlines, so the script must
			// not depend on line breaks, such as line comments or automatic semicolon insertion.
			inputStream = getClass().getClassLoader().getResourceAsStream("webstart.min.js");
	    	
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
	        StringBuffer script = new StringBuffer();
	        String line = null;
	        
	        while ((line = br.readLine()) != null) {
	            script.append(line);
	        }

	        webEngine.executeScript(script.toString());
			
		} catch (JSException e) {
		
			// A script error is printed and the page load goes on.
			System.out.println("error in support script: " + e.getMessage());
			
		} catch (IOException e1) {
		
			e1.printStackTrace();
		}
    }
    
    /**
     * Returns if the supplied URL is for the login / logout page.  
     * 
     * @param url
     * @return
     */
    private boolean isLoginOrLogoutPage(URL url)
    {
    	// Compares the path after the tunnel prefix exactly, and getFile includes the query, so
    	// '/login?x' does not match.
    	String path = stripTunnelPrefix(url);
    	return "/login".equals(path) ||
    		   "/logout".equals(path);
    }
    
    /**
     * Strips the tunnel prefix from the path in the supplied url, the resulting string 
     * of the file path with the tunnel stripped off is returned.
     * 
     * @param url
     * @return
     */
    private String stripTunnelPrefix(URL url)
    {
    	if (url.getFile() == null) return null;
    	
        // Removes as many leading characters as the tunnel path has; with no tunnel path the file
        // is returned as it is.
        String tunnelPath = RemoteWbBootEnv.parseTunnelPath(url);
        
        if (tunnelPath.length() > 0)
        	return url.getFile().substring(tunnelPath.length());
        
        return url.getFile();
    }
    
    private void displayPageLoadFailureMessage(Throwable e) 
    {
        String message = e.getMessage();
        
        // Builds a small HTML page that takes its style and icon from wbapp: resources.
        String errorPage = "<html>" +
        		"<head>" +
        		"<link href=\"wbapp://res/error.css\" type=\"text/css\" rel=\"stylesheet\"></link>" +
        		"</head>" +
        		"<body>" +
        		"<img src=\"wbapp://res/x32/error.png\">";
        
        if (currentLocation != null) {
        	// Location and message are HTML-escaped because both can hold markup characters from
        	// the URL or the exception text.
        	errorPage += "<div class=\"errorURL\">" + escapeHtml(currentLocation) + "</div>";
        } 
        errorPage += 
        		"<div class=\"errorMsg\">" + escapeHtml(message) + "</div>" +
        		"</body>" +
        		"</html>";

        webEngine.loadContent(errorPage);
    }
    
    private static String escapeHtml(String text)
    {
    	if (text == null) return null;
    	
    	// '&' is replaced first so the entities added afterwards are not escaped again; 'a<b&c'
    	// gives 'a&lt;b&amp;c'.
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    private void createWbShell()
    {
    	expectEventDispatchThread();
    	
    	try
    	{
    		dbg("adding shell panel and starting shell...");
    		// Requires applet set by inspectPageDom; width and height may be null when the tag
    		// leaves them out.
    		WbShellPanel panel = new WbShellPanel(this, applet.params, applet.width, applet.height);
    		panel.init();
    		applet.panel = panel;

    		// Without a workbench profile the shell orientation is set to bottom.
    		if (!applet.userHasWorkbenchProfile()) {
    			shellLayout.setShellOrientationBottom();
    		}

    		shellLayout.addShell(panel);
    		
    		if (applet.userHasWorkbenchProfile())
    		{
    			//enforce empty title for workbench shell view
    			title = "";
        		frame.updateTitle(this);
    		}
    		
    		// The shell starts asynchronously; for profile shells the bars are set later in
    		// shellStarted.
    		panel.makeWbShellAsync();
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
    }

    void shellStarted()
    {
    	// Bar flags are read from the panel before the hop and applied on the EDT.
    	if (applet.userHasWorkbenchProfile())
    	{
    		//in the context of a workbench profile the bars reflect the state reported by the shell profile
    		
        	final boolean useAddressBar = applet.panel.shellProfileHasAddressBar(); 
        	final boolean useStatusBar = applet.panel.shellProfileHasStatusBar();

        	uiRunnableQueue.onEdtThread(new Runnable() {
    			@Override
    			public void run() {
    				
    				//toggle bars based on current profile state
    				
    				profileFeatures.addressBarState = useAddressBar ? ViewFeatureState.SHOW : ViewFeatureState.HIDE;
    				profileFeatures.statusBarState = useStatusBar ? ViewFeatureState.SHOW : ViewFeatureState.HIDE;
    				
    				updateAddressAndStatusBars();
    			}
    		});
        	
    	} else {
    	    //start watching the applet dom and hide the page scrollbars
    	    
    	    uiRunnableQueue.onFxThread(new Runnable() {
    			@Override
    			public void run() {
    				
    				// Runs only when the support script set up its helper; it watches the applet
    				// element with the argument 250 and turns off page scrolling.
    				webEngine.executeScript("if (window.niagaraWebstart && window.niagaraWebstart.hxUtil) {" +
    										"  window.niagaraWebstart.hxUtil.startWatchingAppletDom(250);" +
    										"  document.body.style.overflow = 'hidden';" +
    										"}");
    			}
    		});
    	}    	
    }

    ////////////////////////////////////////////////////////////////
    // Page DOM Inspection
    ////////////////////////////////////////////////////////////////
    
    private void inspectPageDom(Document document)
    {
    	expectFxApplicationThread();
    	
        // Only the last matching applet element is kept, since each one found replaces applet.
        NodeList childNodes = document.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {

            traverseNode(childNodes.item(i));
        }
    }
    
    private void traverseNode(Node node)
    {
    	// Non-element nodes are skipped, and applet and meta elements are not descended into, so a
    	// meta inside an applet is ignored.
    	if (node.getNodeType() == Node.ELEMENT_NODE)
    	{
    		Element element = (Element) node;
    		String tag = element.getTagName().toLowerCase();
    		
			if ("applet".equals(tag)) 
    		{
				handleAppletElement(element);
    				
    		} else if ("meta".equals(tag)) {
    			
    			handleMetaElement(element);
    			
			} else { //descend through each child node
    		
				NodeList nodes = node.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {

					traverseNode(nodes.item(i));
				}
			}
    	}    	
    }
    
    private void handleAppletElement(Element element)
    {
    	// DOM returns an empty string for a missing attribute, so only an exact code value
    	// qualifies.
    	String code = element.getAttribute("code");

		//if not a Workbench applet, don't try to load
		if (!"WbApplet.class".equals(code))
			return;
		
		String id = element.getAttribute("id");
		
		String width = null;
		String height = null;

		if (element.hasAttribute("width"))
		{
			String w = element.getAttribute("width");
			// Empty width or height strings become null.
			width = !w.isEmpty() ? w : null;
		}
		
		if (element.hasAttribute("height"))
		{
			String h = element.getAttribute("height");
			height = !h.isEmpty() ? h : null;
		}

		HashMap<String, String> map = new HashMap<String, String>();

		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node child = nodes.item(i);

			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
	            Element childElement = (Element)child;
	            String childTag = childElement.getTagName().toLowerCase();
	            if ("param".equals(childTag))
	            {
		            String name = childElement.getAttribute("name");
		            String value = childElement.getAttribute("value");
		            
		            // A param needs a non-empty name; a later duplicate name overwrites the
		            // earlier value.
		            if ((name != null && name.length() > 0) && value != null) {		            	
		            	map.put(name, value);
		            }
	            }
			}
		}

		applet = new AppletInstance(id, width, height, map);
    }
    
    /**
     * Handles niagara-webstart meta tags found in content pages.
     * 
     * @param element
     */
    private void handleMetaElement(Element element)
    {
    	try
    	{
    		String name = element.getAttribute("name");
    		if (name != null) 
    		{
    			String content = element.getAttribute("content");
    			
    			// A later meta tag with the same name overrides an earlier one.
    			if (HAS_ADDRESS_BAR_META_TAG.equals(name)) 
    			{
    				//explicitly set or reset address bar visible state
    				profileFeatures.addressBarState = Boolean.valueOf(content) ? ViewFeatureState.SHOW : ViewFeatureState.HIDE;
    				
    			} else if (HAS_STATUS_BAR_META_TAG.equals(name)) {
    				
    				//set status bar visible state
    				profileFeatures.statusBarState = Boolean.valueOf(content) ? ViewFeatureState.SHOW : ViewFeatureState.HIDE;
    			}
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public URL getPageLocation()
    {
    	// Null when the engine has no location or the location is not a valid URL.
    	return toURL(webEngine.getLocation(), null);
    }
    
    ////////////////////////////////////////////////////////////////
    // Navigation & Page Loading
    ////////////////////////////////////////////////////////////////
    
    void loadURL(final URL url)
    {
    	Runnable runnable = new Runnable() {
			@Override
			public void run() 
			{
    			// Replacing a running load raises CANCELLED; the flag keeps that from being taken
    			// as a download.
    			State state = pageLoadState.get();
    			if (state == State.RUNNING || state == State.SCHEDULED) {
    				userCancelled = true;
    			}
    			
    			// For javascript: URLs the file part is run as script in the current page instead
    			// of navigating.
    			if ("javascript".equals(url.getProtocol().toLowerCase()))
    			{
    				webEngine.executeScript(url.getFile());
    			}
    			else
    			{
    				webEngine.load(url.toExternalForm());
    			}
			}
    	};
    	
    	// Runs at once on the FX thread, otherwise it is queued there.
    	if (Platform.isFxApplicationThread()) {
    		runnable.run();
    	} else {
    		uiRunnableQueue.onFxThread(runnable);
    	}
    }
    
    private static URL toURL(String spec, URL base)
    {
    	try
    	{
    		// Relative specs resolve against base; any malformed input returns null.
    		return (base != null) ? new URL(base, spec) : new URL(spec);
    		
    	} catch (MalformedURLException e) {
    		
    		return null;
    	}
    }
    
    private static boolean targetIsOwnView(String target)
    {
    	// Null, empty, _self, _parent and _top load into this view; any other name, such as
    	// _blank, goes to the frame.
    	if (target == null || target.length() == 0)
    		return true;
    	
    	return ("_self".equals(target) ||
    			"_parent".equals(target) ||
    			"_top".equals(target));
    }
    
    public void showDocument(URL url, String target)
    {
        dbg("Showing document -> " + url + ", in target = \"" + target + "\"");
    	
    	// Order of checks: external-browser view queries, then jnlp links, then loads into this
    	// view, then other targets.
    	if (tryHandleBrowserViewQuery(url)) {
    		
    		return;
    		
    	} else if (isWebStartJnlpURL(url)) {
    		
    		// A jnlp link starts a separate process, and the current page stays loaded.
    		openWebStartProcess(url);
    		
    	} else if (targetIsOwnView(target)) {
        
    		loadURL(url);
    		
    	} else {

    		frame.openInTarget(url, target);
    	}    	
    }
    
    private boolean isWebStartJnlpURL(URL url)
    {
		String file = stripTunnelPrefix(url);
		// False when the URL has no file part.
		return file != null ? file.startsWith(WEB_START_JNLP_FILE) : false;
    }
    
    /**
     * Returns whether the supplied URL specified a view query that should
     * be handled by an external web browser instead of the embedded one,
     * and if so opens it there.
     * 
     * The view query parameter "appletReload" or "browser" with value "true"
     * signals this; the parameter is removed from the URL opened in the
     * external browser.
     * 
     * @param url
     * @return
     */
    private boolean tryHandleBrowserViewQuery(URL url)
    {
    	try
		{
    		String pageUrl = null;
    		boolean isOrdPathPage = false;
    		boolean isBrowserContentPage = false;
    		
			// '/ord?<encoded>' and '/ord/<encoded>' carry the real address encoded; any other URL
			// is scanned as it is.
			if (url.getPath().equals("/ord")) {
				
				pageUrl = URLDecoder.decode(url.getQuery(), "UTF-8");
				isOrdPathPage = true;
			
			} else if (url.getFile().startsWith("/ord/")) {
				pageUrl = URLDecoder.decode(url.getFile().substring("/ord/".length()), "UTF-8");
				
			} else {

				pageUrl = url.toExternalForm();
				
				// Such URLs are rebuilt relative to the original rather than re-encoded.
				if (pageUrl.contains("|view:")) {
					isBrowserContentPage = true;
				}
			}
				
			if (pageUrl == null) return false;
			
			Matcher matcher = viewQueryPattern.matcher(pageUrl);
			if (!matcher.find()) return false;
			
			dbg("found view query in URL at position: " + matcher.start(1));

			boolean reloadView = false;
			
			// Everything before '|view:' is kept; the view spec and the remaining params are
			// rebuilt below.
			String outputUrl = pageUrl.substring(0, matcher.start(1));
	        String params = matcher.group(3);
	        StringBuilder viewParams = new StringBuilder();
	        
	        Matcher paramsMatcher = viewQueryParamsPattern.matcher(params);
	        while (paramsMatcher.find())
			{
				String name = paramsMatcher.group(1);
				String value = paramsMatcher.group(2);
				
				// appletReload or browser with the value true (any case) marks an external open,
				// and that pair is left out of the rebuilt URL.
				if ((RELOAD_APPLET_VIEW_QUERY.equals(name) || 
		    		 BROWSER_VIEW_QUERY.equals(name)) && 
		    		"true".equalsIgnoreCase(value)) 
				{
		    		dbg("found external browser view query param.");
					reloadView = true;
					
				} else {
					
					if (viewParams.length() > 0)
						viewParams.append(';');
					
					viewParams.append(name).append('=').append(value);
				}
			}
	        
	        if (!reloadView) return false;
	        
	        try 
	        {
			    // 'x|view:v?browser=true;a=1' becomes 'x|view:v?a=1', while 'x|view:?browser=true'
			    // becomes just 'x'.
			    if (!matcher.group(2).isEmpty() || viewParams.length() > 0) {
			    	outputUrl += "|view:" + matcher.group(2);
				    if (viewParams.length() > 0) {
				    	outputUrl += "?" + viewParams.toString();
				    }
			    }
				
				// Plain URLs resolve against the original; ord forms are URL-encoded again behind
				// their original prefix.
				if (isBrowserContentPage) {
					url = new URL(url, outputUrl);
					
				} else {
					
					String prefix = (isOrdPathPage) ? "/ord?" : "/ord/";
					url = new URL(url, prefix + URLEncoder.encode(outputUrl, "UTF-8"));
				}
					
				dbg("opening external browser for : " + url.toExternalForm());

				openExternalBrowser(url);
				
			}
	        catch (MalformedURLException e)
			{
				System.err.println("ERROR: could not recreate URL to open in browser: " + e.getMessage());
				e.printStackTrace();

				return false;
			}
    		
			// True even when no browser could be shown, so the embedded view never loads a URL
			// meant for the browser.
			return true;
		}
		catch (UnsupportedEncodingException e)
		{
			// Not reached in practice, since UTF-8 is always supported.
			return false;
		}    	
    }
    
    private void openWebStartProcess(URL jnlpUrl)
    {
    	try
    	{
        	dbg("starting javaws for jnlp: " + jnlpUrl.toExternalForm());

        	// Runs 'javaws [-verbose] <url>' without waiting for it; a start failure is logged
        	// through the app.
        	List<String> cmd = new ArrayList<>();
        	cmd.add("javaws");
        	if (debug) cmd.add("-verbose");
        	cmd.add(jnlpUrl.toExternalForm());

        	new ProcessBuilder(cmd).start();    		
    	}
    	catch (Exception e) {
    		
    		WbWebStartApp.instance().log("Failed to launch new Web Start process instance.", e);
    	}
    }
    
    private void openExternalBrowser(URL url)
    {
		BasicService jnlpBasicService = WbWebStartApp.getJnlpBasicService();
		// When the JNLP service reports no browser, the URL is only reported on stderr.
		if (jnlpBasicService.isWebBrowserSupported() )
    	{
    		jnlpBasicService.showDocument(url);
    		
    	} else {
    		System.err.println("ERROR: BasicService does not support the web browser on this platform.");
    	}
    }

    ////////////////////////////////////////////////////////////////
    // Getters and Setters
    ////////////////////////////////////////////////////////////////
    
    String getTitle()
    {
    	// Null until the first title change; empty while a workbench profile shell is shown.
    	return title;
    }

    ////////////////////////////////////////////////////////////////
    // Private Classes
    ////////////////////////////////////////////////////////////////

    private static class AppletInstance
    {
    	/**
    	 * Param names and values from the applet's param children.
    	 */
    	HashMap<String, String> params;
    	
    	String id;
    	String width;
    	String height;
    	
    	/**
    	 * Set by createWbShell; null until then.
    	 */
    	WbShellPanel panel;
    	
    	AppletInstance(String id, String width, String height, HashMap<String, String> params)
    	{
    		this.id = id;
    		this.width = width;
    		this.height = height;
    		this.params = params;
    	}
    	
    	public boolean userHasWorkbenchProfile()
    	{
    		// Only the exact value 'true' counts; a missing or different value means no profile.
    		if (params.containsKey("webstart_user_wb_profile")) {
    			return "true".equals(params.get("webstart_user_wb_profile"));
    		}
    		
    		return false;
    	}
    }
    
    public static class JsConsole
    {	    	
    	/**
    	 * Public so page script can call it through window.console; messages go to standard
    	 * output.
    	 */
    	public void log(String message) {
    		
    		System.out.println("js > " + message);    		
    	}
    }
    
    private static class ViewFeatures 
    {
    	/**
    	 * Both start at DEFAULT, which defers to the next rule.
    	 */
    	ViewFeatureState addressBarState = ViewFeatureState.DEFAULT;
    	ViewFeatureState statusBarState = ViewFeatureState.DEFAULT;
    }
    
    /**
     * DEFAULT defers to the next rule in showAddressBar or showStatusBar; SHOW and HIDE decide
     * directly.
     */
    private enum ViewFeatureState { DEFAULT, SHOW, HIDE }

	/**
	 * Its public methods are called by page script through the view member; each passes its work
	 * to the EDT or FX thread through the view's queue.
	 */
	public static class WebViewJsUtil
    {    
    	private WbWebStartContentView view;
    	
    	private WebViewJsUtil(WbWebStartContentView view) {
    		
    		this.view = view;
    	}
    	
    	private void clear() {
    		
    		this.view = null;
    	}

    	public void handleAnchorClick(String href, final String target)
    	{
    		// Resolves href against the current page on the calling thread, then routes it like
    		// any other link.
    		final URL url = toURL(href, view.getPageLocation());
    		view.uiRunnableQueue.onEdtThread(new Runnable() {
    			@Override
    			public void run() {

    				view.showDocument(url, target);
    			}
    		});
    	}
    	
    	public void onAppletEmbedded()
    	{	
    		view.dbg("new applet created via embedApplet().");

    		// The old shell is stopped on the EDT, the DOM is read again on the FX thread, and a
    		// new shell is created on the EDT only if a matching applet was found.
    		Runnable clearRunnable = new Runnable() {
    			@Override
    			public void run() {
    				
    				view.tryStopLoadedApplet();
    				view.applet = null;
    			}
    		};
    		
    		Runnable inspectRunnable = new Runnable() {
    			@Override
    			public void run() {
    				
    				view.inspectPageDom(view.webEngine.getDocument());
    			}
    		};
    		
    		Runnable createShellRunnable = new Runnable() {
    			@Override
    			public void run() {
    				
    				if (view.applet != null) view.createWbShell();
    			}
    		};
    		
    		view.uiRunnableQueue.firstOnEdtThread(clearRunnable)
    			.thenOnFxThread(inspectRunnable)
    			.thenOnEdtThread(createShellRunnable).go();
    	}

    	public void hideApplet()
    	{
    		view.dbg("request from JS to hide applet.");
    		view.uiRunnableQueue.onEdtThread(new Runnable() {
    			@Override
    			public void run() {

    				if (view.applet != null) view.shellLayout.setShellVisible(false);
    			}
    		});
    	}

    	public void fixBrowserDimension(final int px)
    	{
    		// Negative sizes are ignored.
    		if (px > -1) 
    		{
    			view.uiRunnableQueue.onEdtThread(new Runnable() {
    				@Override
    				public void run() {

    					view.shellLayout.fixBrowserDimension(px);
    				}
    			});
    		}
    	}
    	
    	public void fixAppletDimension(final int px)
    	{
    		if (px > -1) 
    		{
    			view.uiRunnableQueue.onEdtThread(new Runnable() {
    				@Override
    				public void run() {

    					view.shellLayout.fixAppletDimension(px);
    				}
    			});
    		}
    	}
    	
    	public void notifyAppletPos(final int top, int posLeft, final int width, final int height)
    	{
    		// A negative top is ignored; top is passed on as the browser dimension.
    		if (top > -1)
    		{
    			view.uiRunnableQueue.onEdtThread(new Runnable() {
    				@Override
    				public void run() {

    					view.shellLayout.fixBrowserDimension(top);
    				}
    			});
    		}
    	}

    	public void notifyAppletVisibility(final boolean visible)
    	{
    		// Applied on the EDT whether or not a shell is present.
    		view.uiRunnableQueue.onEdtThread(new Runnable() {
    			@Override
    			public void run() {

    				view.shellLayout.setShellVisible(visible);
    			}
    		});
    	}
    }

    ////////////////////////////////////////////////////////////////
    // Logging / Debug
    ////////////////////////////////////////////////////////////////
    
    static void setDebug(boolean value) {
    	
    	// Affects all views, as the flag is static.
    	debug = value;
    }
    
    private void dbg(String message) 
    {
    	if (debug) System.out.println(message);
    }
    
    private void expectEventDispatchThread() 
    {
    	// Checks only when debug is on; on the wrong thread it prints a warning and a stack trace,
    	// and the calling method carries on.
    	if (debug && !SwingUtilities.isEventDispatchThread()) {
    		
    		dbg("WARNING: not on event dispatch thread.");
    		new Exception().printStackTrace();
    	}
    }
    
    private void expectFxApplicationThread() 
    {
    	if (debug && !Platform.isFxApplicationThread()) {
    		
    		dbg("WARNING: not on java fx application thread.");
    	    new Exception().printStackTrace();
    	}
    }
    
}
