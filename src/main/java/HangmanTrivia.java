import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class HangmanTrivia extends MIDlet implements CommandListener {

    static Localizer strings;        // language-specific strings
    String serverUrl = "http://games.example/servlet/J2MEMultiplayerServlet";
    String gameTitle;                // game title
    String appVersion;               // application version
    String playerName;               // player name
    MenuScreen mainMenu;             // main menu

    private GameCanvas gameCanvas;   // game canvas
    private ChatSession chatSession; // chat session

    private Command exitCommand;         // exit command
    private Command selectCommand;       // select command
    private Command mainSelectCommand;   // main menu select command
    private Command quitCommand;         // quit command
    private Command chatOkCommand;       // chat OK command
    private Command chatBackCommand;     // chat back command
    private Command submitCommand;       // submit command
    private Command cancelCommand;       // cancel command
    private Command cheatCommand;        // cheat command
    private Command dismissCommand;      // dismiss form command
    private Command yesExitCommand;      // yes exit command
    private Command noExitCommand;       // no exit command
    private Command yesQuitCommand;      // yes quit command
    private Command noQuitCommand;       // no quit command
    private Command backCommand;         // back command
    private Command answer1Command;      // answer 1 command
    private Command answer2Command;      // answer 2 command
    private Command answer3Command;      // answer 3 command
    private Command answer4Command;      // answer 4 command

    private Displayable pausedDisplay;   // MIDlet's display when app was paused
    private Displayable returnDisplay;   // MIDlet's display to return after 'dismissForm'

    private boolean started = false;     // has the application started
    private boolean trialExpired = false; // flag denoting if trial expired
    public boolean initialized = false;  // has app been initialized

    /**
     * This one limit sets both the text field's maximum size and the upper bound of name
     * validation.
     */
    static byte maxNameLength = 12;      // max length of a user name
    private TextField inputField;        // input for user name and high score

    int wordCount = 250;                 // how many words to draw from dictionary
    private boolean busy = false;        // are we doing any comms to server

    private List downloadList;           // list of available trivia question sets
    private boolean downloadingSet = false; // are we downloading a set of trivia questions
    private String hangmanBaseUrl = "http://games.example/hangmantrivia/"; // hangman base URL


    // constructor
    public HangmanTrivia() {
        gameCanvas = new GameCanvas(this);
    }

    private void initialize() {

        // check if the device has a Send key (key code -14)
        boolean hasTalkKey = false;
        try {
            // getKeyName throws for a key code the device does not define, and the catch covers
            // that. A key named "Enter" at this code counts the same as "Send".
            hasTalkKey = "Send".equals(gameCanvas.getKeyName(-14)) || "Enter".equals(gameCanvas.getKeyName(-14));
        } catch (Throwable e) {
            // key name lookup failed; assume no such key
        }

        // load the string localization file
        strings = Localizer.load("HangmanTriviaStrings", hasTalkKey);

        // set the game title
        gameTitle = strings.get("title");

        // set the application version
        appVersion = getAppProperty("MIDlet-Version");

        // use the specified server URL if it exists
        if (getAppProperty("Server-URL") != null) {
            serverUrl = getAppProperty("Server-URL");
        }
        try {
            // An absent or non-numeric property makes parseInt throw, and the default of 250
            // stays.
            wordCount = Integer.parseInt(getAppProperty("Word-Count"));
        } catch (Throwable e) {
            // keep the default word count
        }

        // create commands
        if (strings.get("menu.select") != null) {
            selectCommand = new Command(strings.get("menu.select"), Command.SCREEN, 3);
        }
        if (strings.get("menu.main.select") != null) {
            mainSelectCommand = new Command(strings.get("menu.main.select"), Command.SCREEN, 3);
        }
        quitCommand = new Command(strings.get("menu.quit"), Command.BACK, 4);
        exitCommand = new Command(strings.get("menu.exit"), Command.EXIT, 99);
        cheatCommand = new Command(strings.get("menu.cheat"), Command.SCREEN, 30);
        dismissCommand = new Command(strings.get("cmd.dismissForm"), Command.OK, 1);
        // Exit and quit each get their own yes/no Command objects even though the labels match.
        // commandAction dispatches by object identity, and that is how it knows which dialog was
        // answered.
        yesExitCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
        noExitCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);
        yesQuitCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
        noQuitCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);
        backCommand = new Command(strings.get("menu.back"), Command.BACK, 4);
        answer1Command = new Command(strings.get("menu.answer1"), Command.SCREEN, 20);
        answer2Command = new Command(strings.get("menu.answer2"), Command.SCREEN, 21);
        answer3Command = new Command(strings.get("menu.answer3"), Command.SCREEN, 22);
        answer4Command = new Command(strings.get("menu.answer4"), Command.SCREEN, 23);


        // load sound on/off
        RecordStore soundOnOffFlag = null;
        try {
            soundOnOffFlag = RecordStore.openRecordStore("sound", true);
            if (soundOnOffFlag.getNumRecords() == 0) {
                // On first run the canvas's current sound setting becomes the stored default. It is
                // one byte: 1 means on, 0 means off.
                soundOnOffFlag.addRecord(new byte[]{(byte) (gameCanvas.soundOn ? 1 : 0)}, 0, 1);
            } else {
                gameCanvas.soundOn = soundOnOffFlag.getRecord(1)[0] == 1;
            }
        } catch (Throwable e) {
            // keep the current sound setting
        } finally {
            try {
                // soundOnOffFlag is null if opening failed. The resulting exception is caught
                // along with any close failure.
                soundOnOffFlag.closeRecordStore();
            } catch (Throwable e) {
                // Do nothing
            }
        }

        // initialize the game canvas
        gameCanvas.setCommandListener(this);
        gameCanvas.addCommand(quitCommand);
        gameCanvas.addCommand(cheatCommand);
        gameCanvas.addCommand(answer1Command);
        gameCanvas.addCommand(answer2Command);
        gameCanvas.addCommand(answer3Command);
        gameCanvas.addCommand(answer4Command);


        // initialize main menu
        mainMenu.setCommandListener(this);
        if (mainSelectCommand != null) {
            mainMenu.addCommand(mainSelectCommand);
        }


        // initialize main menu items
        mainMenu.addItem(strings.get("menu.newGame"));
        if (strings.get("menu.download") != null) {
            mainMenu.addItem(strings.get("menu.download"));
        }
        if (strings.get("menu.scores") != null) {
            mainMenu.addItem(strings.get("menu.scores"));
        }
        if (strings.get("menu.chat") != null) {
            mainMenu.addItem(strings.get("menu.chat"));
        }
        // if both sound off/on strings are defined
        if (strings.get("menu.soundOff") != null && strings.get("menu.soundOn") != null) {
            // menu will be defined showing the string that associates with the current sound on/off state
            mainMenu.addItem(gameCanvas.soundOn ? strings.get("menu.soundOff") : strings.get("menu.soundOn"));
        } else { // otherwise sound on/off strings are not defined
            // sound is turned off
            gameCanvas.soundOn = false;
        }
        mainMenu.addItem(strings.get("menu.help"));
        mainMenu.addItem(strings.get("menu.about"));
        mainMenu.addItem(strings.get("menu.exit"));
        // This flag is set only after every command and menu item has been created.
        initialized = true;
    }

    public final void startApp() {

        // if startApp hasn't been called yet
        if (!started) {
            // startApp is called again when the app resumes from pause, so one-time setup is
            // guarded.
            started = true;
            // mainMenu must exist before the initialize thread starts. initialize() adds commands
            // and items to it without a null check.
            mainMenu = new MenuScreen();
            Image background = null;
            Image titleSplash = null;
            Image homeSplash = null;

            // load the splash images
            try {
                titleSplash = Image.createImage("/splash_title.png");
            } catch (Exception e) {
                // splash image does not exist
            }
            mainMenu.setTitleImage(titleSplash);
            try {
                background = Image.createImage("/splash_bg.png");
            } catch (Throwable t) {
                //background image does not exist
            }
            mainMenu.setBackgroundImage(background);
            try {
                homeSplash = Image.createImage("/splash1.png");
            } catch (Exception e) {
                // splash image does not exist
            }
            // Colors are hexadecimal, so "FF0000" gives 16711680. When a property is absent, "0"
            // is parsed instead, giving 0.
            int titleMainBackgroundColor = Integer.parseInt(getAppProperty("Splash-Main-BG-Color") != null ? getAppProperty("Splash-Main-BG-Color") : "0", 16);
            int titleHomeBackgroundColor = Integer.parseInt(getAppProperty("Splash1-BG-Color") != null ? getAppProperty("Splash1-BG-Color") : "0", 16);
            SplashScreen s = null;
            // if there is only the default splash screen
            if (homeSplash == null) {
                s = new SplashScreen(mainMenu, background, titleSplash, 3000, titleMainBackgroundColor, this);
            } else {  // otherwise splash screen 2
                // With a second splash, titleScreen takes the place mainMenu has in the
                // single-splash case. Its 2000 plus the 1000 below equals the 3000 used alone.
                SplashScreen titleScreen = new SplashScreen(mainMenu, background, titleSplash, 2000, titleMainBackgroundColor, this);
                s = new SplashScreen(titleScreen, null, homeSplash, 1000, titleHomeBackgroundColor, this);
            }
            Display.getDisplay(this).setCurrent(s);

            // initialize on a seperate thread
            Thread initialize = new Thread() {
                public final void run() {
                    initialize();
                }
            };
            // Setup runs off the startApp thread, so the splash screen shows while strings, record
            // stores and commands are prepared. Items appear on mainMenu only as initialize()
            // reaches them, and initialized becomes true last.
            initialize.start();
        } else {

            // app is returning from pause, so restore the previous screen or the main menu
            if (pausedDisplay != null) {
                Display.getDisplay(this).setCurrent(pausedDisplay);
            } else {
                Display.getDisplay(this).setCurrent(mainMenu);
            }
            // The saved screen is used once. A later resume with nothing saved shows the main
            // menu.
            pausedDisplay = null;
        }
    }

    /**
     * The current screen is saved so startApp can restore it on resume.
     */
    public final void pauseApp() {
        // save the screen before the pause
        pausedDisplay = Display.getDisplay(this).getCurrent();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void commandAction(Command cmd, Displayable s) {

        // if we are on main menu and make a selection
        if (s == mainMenu && (cmd == List.SELECT_COMMAND || cmd == selectCommand || cmd == mainSelectCommand)) {
            String selection = mainMenu.getItem(mainMenu.getSelectedIndex());

            // if new game selected and user doesn't have an expired trial
            if (selection.equals(strings.get("menu.newGame")) && !trialExpired) {
                LineReader triviaQuestions = null;

                //load the trivia questions from the custom trivia set
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore("triviaset", true);
                    // Only record 1 is used. Opening with create=true makes an empty store when
                    // none exists. getRecord(1) then throws, and the catch falls back to the
                    // bundled "/trivia" resource. The same fallback covers a store removed by the
                    // reset entry.
                    triviaQuestions = new LineReader(new InputStreamReader(new ByteArrayInputStream(rs.getRecord(1))));
                } catch (Throwable e) {
                    triviaQuestions = new LineReader(new InputStreamReader(getClass().getResourceAsStream("/trivia")));
                } finally {
                    try {
                        rs.closeRecordStore();
                    } catch (Throwable e) {
                        // Do nothing
                    }
                }
                gameCanvas.loadQuestions(triviaQuestions);

                Display.getDisplay(this).setCurrent(gameCanvas);
            } else if (selection.equals(strings.get("menu.download")) && !trialExpired) {
                Display.getDisplay(this).setCurrent(createLoadingForm());
                if (downloadList == null) {
                    downloadList = new List(strings.get("menu.download"), List.IMPLICIT);
                    downloadList.setCommandListener(this);
                    if (selectCommand != null) {
                        downloadList.addCommand(selectCommand);
                    }
                    downloadList.addCommand(backCommand);
                } else {
                    // The list is reused between visits. It is emptied each time so entries from
                    // an earlier fetch do not repeat.
                    while (downloadList.size() > 0) {
                        downloadList.delete(0);
                    }
                }
                if (strings.get("download.reset") != null) {
                    downloadList.append(strings.get("download.reset"), null);
                }
                // access the server on a seperate thread
                Thread downloadListRequest = new Thread(new Runnable() {
                    public final void run() {
                        try {
                            String downloadListUrl = hangmanBaseUrl + "trivia.txt";
                            Vector downloadListVector = HttpClient.fetchLines(downloadListUrl, null, null);
                            for (int i = 0; i < downloadListVector.size(); i++) {
                                String triviaName = downloadListVector.elementAt(i).toString().trim();
                                // Blank lines are skipped. They must not take a list position,
                                // because positions pick the file to fetch.
                                if (triviaName.length() > 0) {
                                    downloadList.append(triviaName, null);
                                }
                            }
                            Display.getDisplay(HangmanTrivia.this).setCurrent(downloadList);
                        } catch (Throwable t) {
                            Alert alert = new Alert(strings.get("error.title"), strings.get("error.unableToDownload") + ": " + t.getMessage(), null, AlertType.ERROR);
                            alert.setTimeout(Alert.FOREVER);
                            Display.getDisplay(HangmanTrivia.this).setCurrent(alert, downloadList);
                        }
                    }
                });
                downloadListRequest.start();

            } else if (selection.equals(strings.get("menu.scores"))) {
                showScores();
            } else if (selection.equals(strings.get("menu.chat")) && !trialExpired) {
                Form loginForm = new Form(strings.get("login.title"));
                try {
                    loginForm.append(new ImageItem("", Image.createImage("/chat.png"), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, ""));
                } catch (Throwable t) {
                    // image doesn't exist
                }
                inputField = new TextField(strings.get("login.label"), null, maxNameLength, TextField.ANY);
                loginForm.append(inputField);
                if (strings.get("chat.disclaimer") != null) {
                    loginForm.append(new StringItem(null, strings.get("chat.disclaimer")));
                }
                loginForm.setCommandListener(this);
                if (chatOkCommand == null) {
                    chatOkCommand = new Command(strings.get("menu.ok"), Command.OK, 1);
                }
                loginForm.addCommand(chatOkCommand);
                if (chatBackCommand == null) {
                    chatBackCommand = new Command(strings.get("menu.back"), Command.BACK, 4);
                }
                loginForm.addCommand(chatBackCommand);
                Display.getDisplay(this).setCurrent(loginForm);
            } else if (selection.equals(strings.get("menu.soundOff")) && !trialExpired) {
                setSound(false);
            } else if (selection.equals(strings.get("menu.soundOn")) && !trialExpired) {
                setSound(true);
            } else if (selection.equals(strings.get("menu.help"))) {
                // show the help form
                showHelp();
            } else if (selection.equals(strings.get("menu.about"))) {
                // show the about form
                showAbout();
            } else if (selection.equals(strings.get("menu.exit"))) {
                if (strings.get("confirmexit.label") != null) {
                    // show the exit confirmation form
                    showExitConfirm();
                } else {
                    // exit the app
                    exitApp();
                }
            }
        } else if (cmd == chatOkCommand) { // chat login OK command selected
            // join chat
            startChat();
        } else if (cmd == chatBackCommand || cmd == cancelCommand || cmd == backCommand) {
            // Clearing downloadingSet here is how Back on the loading form cancels a set download.
            // The download thread checks this flag before storing and before reporting, and drops
            // its result if the flag is false.
            downloadingSet = false;
            Display.getDisplay(this).setCurrent(mainMenu);
        } else if (cmd == submitCommand) { // submit command in high score form selected
            // upload the high score
            uploadScore();
        } else if (cmd == dismissCommand) {
            // return to return display
            Display.getDisplay(this).setCurrent(returnDisplay);
        } else if (cmd == exitCommand) {
            if (strings.get("confirmexit.label") != null) {
                // show the exit confirmation form
                showExitConfirm();
            } else {
                // exit the application
                exitApp();
            }
        } else if (cmd == quitCommand) {
            // The confirmation is shown only when its label is defined and gameCanvas.busy is
            // false. In every other case quitting goes straight to score submission.
            if (strings.get("confirmquit.label") != null && !gameCanvas.busy) {
                // show quit confirmation form
                showQuitConfirm();
            } else {
                // show the high score input form
                showSubmitScore();
            }
        } else if (cmd == yesExitCommand) {
            // exit the application
            exitApp();
        } else if (cmd == noExitCommand) {
            // return to main menu
            Display.getDisplay(this).setCurrent(mainMenu);
        } else if (cmd == yesQuitCommand) {
            // show the high score input form
            showSubmitScore();
        } else if (cmd == noQuitCommand) {
            // return to game canvas
            Display.getDisplay(this).setCurrent(gameCanvas);
        } else if (cmd == cheatCommand) {
            // use the cheat
            gameCanvas.revealLetter(true);
        } else if (s == downloadList && (cmd == List.SELECT_COMMAND || cmd == selectCommand)) {
            String downloadSelection = downloadList.getString(downloadList.getSelectedIndex());
            if (downloadSelection.equals(strings.get("download.reset"))) {
                try {
                    // Deleting the store makes the next new game use the bundled trivia. A
                    // failure, for example when no store exists, is ignored.
                    RecordStore.deleteRecordStore("triviaset");
                } catch (Throwable t) {
                    // No record store exists.  Do nothing.
                }
                Display.getDisplay(this).setCurrent(mainMenu);

            } else { // download the selected trivia set
                downloadingSet = true;
                Display.getDisplay(this).setCurrent(createLoadingForm());
                // access the server on a seperate thread
                Thread downloadSetRequest = new Thread(new Runnable() {
                    public final void run() {
                        RecordStore rs = null;
                        try {
                            // The set index is the selected list position, not a name. When
                            // "download.reset" is defined it sits at position 0, so the first name
                            // from trivia.txt is fetched as trivia1.txt; without it, the same name
                            // is trivia0.txt. Blank lines in trivia.txt are skipped, so positions
                            // count only non-blank names.
                            String downloadUrl = hangmanBaseUrl + "trivia" + downloadList.getSelectedIndex() + ".txt";
                            Vector v = HttpClient.fetchLines(downloadUrl, null, null);
                            StringBuffer trivia = new StringBuffer();
                            for (int i = 0; i < v.size(); i++) {
                                // Each line is trimmed and followed by '\n', so the stored set
                                // always ends with a newline.
                                trivia.append(v.elementAt(i).toString().trim()).append('\n');
                            }
                            // The fetched set is written only if the user is still waiting for it.
                            // A Back pressed during the fetch leaves the stored set untouched.
                            if(downloadingSet) {
                                rs = RecordStore.openRecordStore("triviaset", true);
                                if(rs.getNumRecords()==0) {
                                    // getBytes() here and InputStreamReader on load both use the
                                    // platform default encoding, so the set reads back the way it
                                    // was written.
                                    rs.addRecord(trivia.toString().getBytes(),0,trivia.toString().getBytes().length);
                                } else {
                                    rs.setRecord(1, trivia.toString().getBytes(), 0,trivia.toString().getBytes().length);
                                }
                                rs.closeRecordStore();
                                // This is checked again because Back may be pressed while the
                                // record is being written. In that case the set is stored, but no
                                // completion message replaces the screen the user went back to.
                                if(downloadingSet) {
                                    showMessage(strings.get("menu.download"), strings.get("download.complete"),null,mainMenu);
                                }
                            }
                        } catch (Throwable t) {
                            if(downloadingSet) {
                                Alert alert = new Alert(strings.get("error.title"), strings.get("error.unableToDownload") + ": " + t.getMessage(), null, AlertType.ERROR);
                                alert.setTimeout(Alert.FOREVER);
                                Display.getDisplay(HangmanTrivia.this).setCurrent(alert, mainMenu);
                            }
                        } finally {
                            try {
                                rs.closeRecordStore();
                            } catch(Throwable t2) {
                                // Do nothing
                            }
                        }
                        downloadingSet = false;
                    }
                });
                downloadSetRequest.start();
            }

        } else if (cmd == answer1Command) {
            // The four answer commands map to indexes 0 to 3 in order.
            gameCanvas.selectAnswer(0);
        } else if (cmd == answer2Command) {
            gameCanvas.selectAnswer(1);
        } else if (cmd == answer3Command) {
            gameCanvas.selectAnswer(2);
        } else if (cmd == answer4Command) {
            gameCanvas.selectAnswer(3);
        }

    }

    // shows the exit confirmation form
    private void showExitConfirm() {
        Form exitForm = new Form(strings.get("menu.exit"));
        exitForm.append(strings.get("confirmexit.label"));
        exitForm.setCommandListener(this);
        exitForm.addCommand(yesExitCommand);
        exitForm.addCommand(noExitCommand);
        Display.getDisplay(this).setCurrent(exitForm);
    }

    // exit the application
    private void exitApp() {
        notifyDestroyed();
    }

    // shows the quit confirmation form
    private void showQuitConfirm() {
        Form quitForm = new Form(strings.get("menu.quit"));
        quitForm.append(strings.get("confirmquit.label"));
        quitForm.setCommandListener(this);
        quitForm.addCommand(yesQuitCommand);
        quitForm.addCommand(noQuitCommand);
        Display.getDisplay(this).setCurrent(quitForm);
    }

    // shows the high score input form
    private void showSubmitScore() {
        // The score form appears only when the scores menu is localized and points is above zero.
        // Otherwise nothing is uploaded and play returns to the main menu.
        if (strings.get("menu.scores") != null && gameCanvas.points > 0) {
            Form submitForm = new Form(strings.get("submitscore.title"));
            inputField = new TextField(strings.get("submitscore.label"), null, maxNameLength, TextField.ANY);
            submitForm.append(inputField);
            submitForm.setCommandListener(this);
            if (submitCommand == null) {
                submitCommand = new Command(strings.get("menu.ok"), Command.OK, 1);
            }
            submitForm.addCommand(submitCommand);
            if (cancelCommand == null) {
                cancelCommand = new Command(strings.get("menu.cancel"), Command.CANCEL, 4);
            }
            submitForm.addCommand(cancelCommand);
            Display.getDisplay(this).setCurrent(submitForm);
        } else {
            Display.getDisplay(this).setCurrent(mainMenu);
        }
    }

    // displays the high scores
    private void showScores() {
        // access the server on a seperate thread
        Thread scoresRequest = new Thread(new Runnable() {
            public final void run() {
                try {
                    Vector response = HttpClient.sendCommand(serverUrl, "c=s",
                            new String[]{appVersion, "", gameTitle},
                            3);

                    StringBuffer buffer = new StringBuffer();
                    if (gameCanvas.hasPttKey) {
                        buffer.append('\n');
                    }

                    for (int i = 0; i < response.size(); i++) {
                        // Scores are numbered from 1, e.g. "1) " followed by the first response
                        // line.
                        buffer.append(i + 1).append(") ").append(response.elementAt(i).toString()).append('\n');
                    }
                    if (response.size() == 0) {
                        buffer.append(strings.get("scores.noScores"));
                    }

                    Image scoresImage = null;
                    try {
                        scoresImage = Image.createImage("/icon_scores.png");
                    } catch (Throwable t) {
                        // icon doesn't exist.  do nothing
                    }
                    // display the high scores
                    showMessage(strings.get("menu.scores"), buffer.toString(), scoresImage, mainMenu);

                } catch (Throwable t) {
                    Alert alert = new Alert(strings.get("error.title"), strings.get("error.unableToConnect") + ": " + t, null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(HangmanTrivia.this).setCurrent(alert, mainMenu);
                }
            }
        });
        scoresRequest.start();
    }

    // turns sound on/off
    private void setSound(boolean on) {
        // The sound item's index is itemCount() - 4 because help, about and exit are always the
        // last three items added after it. setSound is reached only when the selection matched a
        // sound label, and that item exists only when both sound strings are defined. Adding an
        // item after exit, or between the sound item and help, breaks this index.
        gameCanvas.soundOn = on;

        // update the menu label
        mainMenu.setItem(mainMenu.itemCount() - 4, on ? strings.get("menu.soundOff") : strings.get("menu.soundOn"));

        // update the sound on/off flag in RMS
        RecordStore soundOnOffFlag = null;
        try {
            soundOnOffFlag = RecordStore.openRecordStore("sound", true);
            // Record 1 exists once initialize() has run. If it is missing, this write fails
            // silently, and only the in-memory setting changes.
            soundOnOffFlag.setRecord(1, new byte[]{(byte) (on ? 1 : 0)}, 0, 1);
        } catch (Throwable e) {
            // Do nothing
        } finally {
            try {
                soundOnOffFlag.closeRecordStore();
            } catch (Throwable e) {
                // Do nothing
            }
        }
    }

    // show the help form
    private void showHelp() {
        Image helpImage = null;
        try {
            helpImage = Image.createImage("/icon_help.png");
        } catch (Throwable t) {
            // icon doesn't exist.  do nothing
        }

        // replace all instances of "\n" in the help text with a newline character
        String message = Utils.replace(strings.get("help.text"), "\\n", "\n");

        // show the help message
        showMessage(strings.get("menu.help"), message, helpImage, mainMenu);
    }

    // show the about form
    private void showAbout() {
        Image aboutImage = null;
        try {
            aboutImage = Image.createImage("/icon_about.png");
        } catch (Throwable t) {
            // icon doesn't exist.  do nothing
        }

        // build the about message string
        StringBuffer about = new StringBuffer(100);
        about.append(strings.get("title"));
        about.append("\nCopyright Sample Games, Inc. 2005");
        about.append("\nwww.games.example");
        about.append("\ninfo@games.example");
        about.append("\nversion ").append(getAppProperty("MIDlet-Version"));

        // show the about message
        showMessage(strings.get("menu.about"), about.toString(), aboutImage, mainMenu);
    }

    // sends high scores to the server on a seperate thread
    private void uploadScore() {
        // The name is trimmed before checking, so " a " becomes "a" and is rejected. Valid names
        // are 2 to maxNameLength characters long.
        playerName = inputField.getString() != null ? inputField.getString().trim() : "";

        // ensure user used a valid name
        if (playerName.length() < 2 || playerName.length() > maxNameLength) {
            // A null return screen means Dismiss returns to the current form, so the name entry
            // stays open with its text.
            showMessage(strings.get("error.title"), strings.get("error.loginValidation"), null, null);
        } else {

            // upload the high score on a separate thread
            Thread highScoreUpload = new Thread(new Runnable() {
                public final void run() {
                    synchronized (HangmanTrivia.this) {
                        // if busy accessing the server
                        if (busy) {
                            return;
                        }
                        // Only one score upload runs at a time. A second request made while busy
                        // returns without uploading.
                        busy = true;
                    }

                    // return to main menu
                    Display.getDisplay(HangmanTrivia.this).setCurrent(mainMenu);
                    try {
                        HttpClient.sendCommand(serverUrl, "c=ss", new String[]{appVersion, playerName, gameTitle, "1", Integer.toString(gameCanvas.points)}, 3);
                    } catch (Throwable t) {
                        Alert alert = new Alert(strings.get("error.title"), strings.get("error.unableToConnect") + ": " + t, null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(HangmanTrivia.this).setCurrent(alert, mainMenu);
                    }
                    // This is reached after both success and failure, since the catch takes every
                    // Throwable, so busy never stays set.
                    busy = false;
                }
            });
            highScoreUpload.start();
        }
    }

    // sends user name for verification and login
    private void startChat() {
        // Same name rule as score upload: after trimming, the length must be 2 to maxNameLength.
        playerName = inputField.getString() != null ? inputField.getString().trim() : "";

        // ensure user used a valid name
        if (playerName.length() < 2 || playerName.length() > maxNameLength) {
            showMessage(strings.get("error.title"), strings.get("error.loginValidation"), null, null);
        } else {

            // show progress form
            HttpClient.showProgress(strings.get("login.title"), strings.get("login.progress"), Display.getDisplay(this));

            // create the chat session if one doesn't exist
            if (chatSession == null) {
                // The chat session is built once and reused on later logins. 55 and 10 are used
                // when a property is absent or not a number, because parseInt(null) throws.
                int maxMessageSize = 55;
                try {
                    maxMessageSize = Integer.parseInt(getAppProperty("Chat-Message-Max-Size"));
                } catch (Exception e) {
                    // use default value
                }
                int maxChatBuffersSize = 10;
                try {
                    maxChatBuffersSize = Integer.parseInt(getAppProperty("Chat-Buffer-Max-Size"));
                } catch (Exception e) {
                    // use default value
                }
                chatSession = new ChatSession(this, serverUrl, maxMessageSize, maxChatBuffersSize, appVersion);
            }

            // start sending login information on separate thread
            Thread loginRequest = new Thread(new Runnable() {
                public final void run() {

                    try {
                        // we validate player's name and start chat session
                        Vector response = HttpClient.sendCommand(serverUrl, "c=l",
                                new String[]{appVersion, playerName, gameTitle},
                                3);

                        // The first response line is the name the server assigned. An empty
                        // response throws here and ends in the error alert.
                        String chatName = response.elementAt(0).toString();

                        // start chat session
                        chatSession.start(chatName);

                        // monitor messages from servlet
                        chatSession.monitorMessages();

                        // display name changed message
                        if (!playerName.equals(chatName)) {
                            String message = strings.get("error.uniqueName");
                            message = Utils.replace(message, "{0}", playerName);
                            message = Utils.replace(message, "{1}", chatName);
                            // playerName is replaced only after the message is built. That way {0}
                            // shows the requested name and {1} the name the server assigned.
                            playerName = chatName;

                            showMessage(strings.get("error.title"), message, null, chatSession.chatScreen);
                        }

                    } catch (Throwable t) {
                        Alert alert = new Alert(strings.get("error.title"), strings.get("error.unableToConnect") + ": " + t, null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(HangmanTrivia.this).setCurrent(alert, mainMenu);
                    }
                }
            });
            loginRequest.start();
        }
    }

    // logs user out of chat
    public final void logout() {
        // The main menu shows at once. The logout request runs afterwards, and its errors are
        // ignored.
        Display.getDisplay(this).setCurrent(mainMenu);

        // send logout message on separate thread
        Thread logoutRequest = new Thread(new Runnable() {
            public final void run() {
                try {
                    // notify server that user is logging out
                    HttpClient.sendCommand(serverUrl, "c=lo",
                            new String[]{appVersion, playerName, gameTitle},
                            3);
                } catch (Throwable t) {
                    // ignore exceptions during logout
                }
            }
        });
        logoutRequest.start();

    }

    // creates a loading image form
    private Form createLoadingForm() {
        Image progressImage = null;
        try {
            progressImage = Image.createImage("/icon_wait.png");
        } catch (Throwable t) {
            // icon doesn't exist.  do nothing
        }
        Form progress = new Form(strings.get("loading"));
        progress.setCommandListener(this);
        progress.addCommand(backCommand);
        if (progressImage != null) {
            progress.append(progressImage);
        }
        progress.append(strings.get("loading"));
        return progress;
    }

    // creates and displays a form for the given arguments
    public final Form showMessage(String title, String message, Image image,
                                  Displayable alternateDisplay) {
        Form form = new Form(title);

        if (image != null) {
            form.append(new ImageItem("", image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, ""));
        }
        if (message != null) {
            form.append(message);
        }
        form.setCommandListener(this);
        form.addCommand(dismissCommand);
        // The return screen is captured before the form is shown, so Dismiss goes back to the
        // screen under the message. There is one returnDisplay field, so a second message shown
        // before dismissal overwrites it.
        returnDisplay = alternateDisplay == null ? Display.getDisplay(this).getCurrent() : alternateDisplay;

        Display.getDisplay(this).setCurrent(form);

        return form;
    }

    // checks if the user has an expired trial
    public final void checkTrial() {
        try {
            // If the property is absent or not a number, parseInt throws and no trial check runs.
            runTrial(Integer.parseInt(getAppProperty("Trial-Expiration-Days")));
        } catch (Throwable t) {
            // trial days not specified.  this is not a trial version.
        }
    }

    // alerts user of trial days remaining
    private void runTrial(int expirationDays) {
        RecordStore trial = null;
        try {
            long currenttime = System.currentTimeMillis();
            long startDate = currenttime;
            // On the first run the current time is stored as the trial start in record 1. Later
            // runs read that same long back, so the start is fixed from the first check.
            trial = RecordStore.openRecordStore("trial", true);
            if (trial.getNumRecords() > 0) {
                DataInputStream trialData = new DataInputStream(new ByteArrayInputStream(trial.getRecord(1)));
                startDate = trialData.readLong();
                trialData.close();
            } else {
                ByteArrayOutputStream trialBytes = new ByteArrayOutputStream();
                DataOutputStream trialData = new DataOutputStream(trialBytes);
                trialData.writeLong(startDate);
                trialData.close();
                byte[] startDateStore = trialBytes.toByteArray();
                trial.addRecord(startDateStore, 0, startDateStore.length);
            }
            long elapsedTime = currenttime - startDate;
            // This counts whole days elapsed, truncated. With 30 expiration days and 907,200,000
            // ms elapsed (10.5 days), 907200000 / 86400000 = 10, leaving 20 days. The trial
            // expires once 30 full days have passed.
            long remainingDays = expirationDays - elapsedTime / 1000 / 60 / 60 / 24;
            if (remainingDays < 0) {
                remainingDays = 0;
            }
            // The trial is marked expired only when no whole day remains. Nothing shown here sets
            // the flag back to false.
            if (remainingDays < 1) {
                trialExpired = true;
            }
            Alert alert = new Alert(strings.get("trial.title"), Utils.replace(strings.get("trial.text"), "{0}", Long.toString(remainingDays)), null, AlertType.INFO);
            // The notice shows for 4500 ms, then the main menu.
            alert.setTimeout(4500);
            Display.getDisplay(this).setCurrent(alert, mainMenu);
        } catch (Throwable t) {
            // Do nothing
        } finally {
            try {
                trial.closeRecordStore();
            } catch (Throwable t2) {
                // Do nothing
            }
        }
    }

}
