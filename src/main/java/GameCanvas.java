/*
 * Runs a hangman round in which the player earns letters either by guessing them directly or by
 * answering multiple-choice trivia questions. loadQuestions parses and shuffles the question list
 * and calls startRound, which picks the next question and starts a background thread that reads a
 * random word from one of four word resources; while busy is set, key and answer input is ignored.
 * Key presses move a letter selector, scroll the question panel or submit a guess, and each guess
 * or answer flows into onCorrectGuess or onWrongGuess. Those update the score, play an overlay
 * animation and either start the next round or end the game after six misses. paint draws
 * everything into an off-screen buffer through drawBoard, which reads the shared round state:
 * answer, guessed letters, wrong count, score and scroll offset.
 */
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main implementation of the game
 */
public final class GameCanvas extends Canvas {
    /**
     * Owning MIDlet; supplies the word count used to pick a word, the main menu shown after a load
     * error, and the Display.
     */
    private HangmanTrivia midlet;
    /**
     * While true, keyPressed, selectAnswer and revealLetter ignore input; startRound and gameOver
     * set it, and the word-loading thread clears it once a word has been read.
     */
    boolean busy;
    /**
     * Height reserved at the bottom of the screen and subtracted in every layout step; nothing
     * assigns it, so it stays 0.
     */
    private byte footerHeight = 0;
    /**
     * Off-screen image the size of the canvas, created on the first paint; each frame is composed
     * here and then copied in one draw.
     */
    Image buffer;
    Image hangman;
    Image backgroundTop;
    Image backgroundTile;
    Image digits;
    /**
     * Glyph strip with two rows of 27 cells, indexed by letter minus 'A', with cell 26 drawn for
     * unguessed positions; drawBoard uses the top row for the word and selector and the bottom row
     * for missed letters.
     */
    Image letterFont;
    Image scoreImage;
    /**
     * Animated strip drawn centered over the board; overlayFrames cells wide, and overlayFrame
     * selects the visible cell.
     */
    Image overlay;
    Image arrowUp;
    Image arrowDown;
    boolean soundOn = false;
    boolean hasPttKey = false;
    private String message;
    /**
     * Hidden word for the round; it starts empty so no letter cells are drawn before the first
     * word arrives, and guesses compare the selector's 'A' to 'Z' characters against it.
     */
    private String answer = "";
    /**
     * Letter under the selector, kept between 'A' and 'Z'; LEFT and RIGHT wrap around at the ends.
     */
    private char currentLetter = 'A';
    int points;
    private byte round;
    /**
     * Misses this round, 0 to 6; it doubles as the hangman frame index, and the sixth miss ends
     * the game.
     */
    private byte wrongCount;
    /**
     * Every letter guessed or revealed this round, stored as one-character Strings so
     * Vector.contains can match them by equals.
     */
    private Vector guessedLetters = new Vector(6);
    private byte letterWidth;
    private byte letterHeight;
    private byte letterSpacing;
    private byte rowGap;
    /**
     * Top-left of the letter board: the selector row is at originY, the word row one rowGap lower
     * and the missed-letter row two rowGaps lower.
     */
    private int originX;
    private int originY;
    /**
     * Width of one hangman frame plus 2 pixels of margin.
     */
    private int hangmanWidth;
    private int scoreX;
    private Font textFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int lineHeight = textFont.getHeight() + 2;
    private TextWrapper textWrapper;
    /**
     * Vertical shift of the question panel text; 0 or negative, changed one lineHeight at a time
     * by UP and DOWN.
     */
    private int scrollOffset = 0;
    /**
     * Total height of the wrapped question and options, recomputed on each paint and read by
     * keyPressed to decide whether DOWN may scroll further.
     */
    private int textHeight;
    private Question question;
    /**
     * Index of the shown question; -1 so the first increment selects element 0.
     */
    private int questionIndex = -1;
    private Vector questions;
    /**
     * The question panel at the bottom shows two text lines at a time.
     */
    private int panelHeight = lineHeight * 2;
    private int overlayFrames = 1;
    private int overlayFrame = 0;
    private Random random = new Random();

    public GameCanvas(HangmanTrivia midlet) {
        this.midlet = midlet;

        // Detect a push-to-talk key
        try {
            hasPttKey = "PTT".equals(getKeyName(-50));
        } catch (Throwable t) {
        }
    }

    /**
     * Loads each image and derives the board layout from the image and screen sizes. Every load is
     * guarded on its own, so a missing file leaves only that field null; the layout math below
     * reads letterFont, hangman and scoreImage.
     */
    private void loadImages() {
        System.gc();

        try {
            this.backgroundTop = Image.createImage("/bg1.png");
        } catch (Throwable t) {
        }

        try {
            this.backgroundTile = Image.createImage("/bg2.png");
        } catch (Throwable t) {
        }

        try {
            this.digits = Image.createImage("/digits.png");
        } catch (Throwable t) {
        }

        try {
            // Screens 140 pixels or wider get the larger letter strip, the same threshold that
            // picks a spacing of 4 below.
            this.letterFont = Image.createImage(getWidth() >= 140 ? "/font.png" : "/font_sm.png");
        } catch (Throwable t) {
        }

        try {
            this.scoreImage = Image.createImage("/score.png");
        } catch (Throwable t) {
        }

        try {
            this.hangman = Image.createImage(getHeight() < 90 ? "/hangman_sm.png" : "/hangman.png");
        } catch (Throwable t) {
        }

        // Falls back to the small hangman when the size-selected one did not load.
        if (this.hangman == null) {
            try {
                this.hangman = Image.createImage("/hangman_sm.png");
            } catch (Throwable t) {
            }
        }

        try {
            this.arrowUp = Image.createImage("/arrow_up.png");
        } catch (Throwable t) {
        }

        try {
            this.arrowDown = Image.createImage("/arrow_down.png");
        } catch (Throwable t) {
        }

        // 27 cells across and 2 rows down, so a 270x24 strip gives 10x12 cells.
        this.letterWidth = (byte) (this.letterFont.getWidth() / 27);
        this.letterHeight = (byte) (this.letterFont.getHeight() / 2);
        this.letterSpacing = 1;

        if (getWidth() >= 140) {
            this.letterSpacing = 4;
        } else if (getWidth() >= 120) {
            this.letterSpacing = 2;
        }

        // The hangman strip holds 7 frames for 0 to 6 misses; a 140-pixel strip gives 20-pixel
        // frames and hangmanWidth 22.
        this.hangmanWidth = this.hangman.getWidth() / 7 + 2;

        // The board spans the hangman column and seven letter cells with six gaps. With a
        // 176-pixel screen, hangmanWidth 22, letterWidth 10 and spacing 4, boardWidth is 22+70+24
        // = 116 and originX is 88-58+22 = 52, just right of the hangman.
        int boardWidth = this.hangmanWidth + this.letterWidth * 7 + this.letterSpacing * 6;
        this.originX = getWidth() / 2 - boardWidth / 2 + this.hangmanWidth;
        // Rows are two letter heights apart on screens at least 100 pixels tall, otherwise one and
        // a half.
        this.rowGap = (byte) (getHeight() >= 100 ? this.letterHeight * 2 : this.letterHeight + this.letterHeight / 2);
        // Centers the three rows in the height above the footer, but never starts above the bottom
        // of the score image, then adds 2 pixels.
        this.originY = Math.max(((getHeight() - this.footerHeight) / 2) - ((3 * this.rowGap) / 2), this.scoreImage.getHeight()) + 2;
        // The score is centered horizontally when the height above the panel, less two score-image
        // heights, still exceeds the hangman image; otherwise it starts at originX.
        this.scoreX = (getHeight() - this.footerHeight) - this.panelHeight - this.scoreImage.getHeight() * 2 > this.hangman.getHeight() ? getWidth() / 2 - (this.scoreImage.getWidth() + 10) / 2 : this.originX;
    }

    /**
     * Resets score and round, reads one question per line until end of input or an empty line,
     * shuffles them and starts round 1. Each line holds the question text followed by options
     * separated by '|'. Images load only on the first call, since hangman stays set afterwards.
     */
    public final void loadQuestions(LineReader reader) {
        if (this.hangman == null) {
            loadImages();
        }

        this.points = 0;
        this.round = 0;
        this.message = null;
        this.overlay = null;
        this.questionIndex = -1;

        if (this.questions != null) {
            this.questions.removeAllElements();
        } else {
            this.questions = new Vector();
        }

        try {
            Tokenizer tk = new Tokenizer();
            String line;
            while (true) {
                if ((line = reader.readLine()) == null || line.length() == 0) {
                    break;
                }
                tk.setString(line, "|");
                Question question = new Question();

                question.question = tk.nextToken();
                // The options array is sized by countTokens, read after the question token has
                // been taken.
                question.options = new String[tk.countTokens()];

                for (int i = 0; i < question.options.length; ++i) {
                    String option = tk.nextToken();
                    // The "T=" marker is stripped before storing, so the displayed option and
                    // correctAnswer hold the same string and isCorrect can compare them with
                    // equals.
                    if (option.startsWith("T=")) {
                        option = option.substring(2);
                        question.correctAnswer = option;
                    }

                    question.options[i] = option;
                }

                this.questions.addElement(question);
            }

            Utils.shuffle(this.questions);
        } catch (Throwable e) {
            // On failure, shows an alert that stays until dismissed and then returns to the main
            // menu. The round is still started below.
            Alert error = new Alert(HangmanTrivia.strings.get("error.title"), HangmanTrivia.strings.get("error.unableToLoadGame") + ": " + e, null, AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            Display.getDisplay(this.midlet).setCurrent(error, this.midlet.mainMenu);
        }

        startRound();
    }

    /**
     * Advances to the next round: after the first round it plays the win animation and pauses,
     * then clears the board, moves to the next question and shows the round number. Input stays
     * disabled until a worker thread has read the new word.
     */
    private void startRound() {
        System.gc();
        this.busy = true;
        ++this.round;

        if (this.round > 1) {
            try {
                // The animation is followed by a 1-second pause, all on the calling thread, before
                // the board is reset.
                showOverlay(Image.createImage("/message-win.png"), 2, 3);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(1000L);
            } catch (Throwable ignored) {
            }
        }

        this.wrongCount = 0;
        this.currentLetter = 'A';
        this.guessedLetters.removeAllElements();
        // Wraps so the increment below lands on index 0 again.
        if (this.questionIndex == this.questions.size() - 1) {
            this.questionIndex = -1;
        }
        this.setQuestion(++this.questionIndex);

        final long startTime = System.currentTimeMillis();
        this.message = Utils.replace(HangmanTrivia.strings.get("round"), "{0}", Integer.toString(this.round));
        this.repaint();
        this.serviceRepaints();

        Thread thread = new Thread() {
            public final void run() {
                LineReader reader = null;
                int randomInt = Math.abs(GameCanvas.this.random.nextInt());
                int fileIndex = randomInt % 4 + 1;
                int lineIndex = randomInt % GameCanvas.this.midlet.wordCount + 1;

                try {
                    reader = new LineReader(new InputStreamReader(this.getClass().getResourceAsStream("/words" + fileIndex)));
                    int lineCount = 0;

                    while (true) {
                        String line;
                        if ((line = reader.readLine()) == null || line.length() == 0) {
                            break;
                        }

                        if (++lineCount == lineIndex) {
                            GameCanvas.this.answer = line;
                            break;
                        }
                    }
                    // Input is re-enabled only after the word has been set.
                    GameCanvas.this.busy = false;
                } catch (Throwable ignored) {
                } finally {
                    try {
                        reader.close();
                    } catch (Throwable ignored) {
                    }
                }

                // Keeps the round message up for at least 1 second from when it was painted; a 300
                // ms read sleeps another 700 ms.
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - startTime < 1000L) {
                    try {
                        Thread.sleep(1000L - (currentTimeMillis - startTime));
                    } catch (Throwable ignored) {
                    }
                }

                GameCanvas.this.message = null;
                GameCanvas.this.repaint();
                GameCanvas.this.serviceRepaints();
            }
        };
        thread.start();
    }

    /**
     * Composes the frame off screen: white fill, a background tiled with backgroundTop on the
     * first row and backgroundTile on every row below, then the board, then one copy to the
     * screen. Tiling is skipped unless both tile images loaded.
     */
    public final void paint(Graphics g) {
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.getWidth(), this.getHeight());
        }

        Graphics graphics = this.buffer.getGraphics();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.backgroundTop != null && this.backgroundTile != null) {
            for (int x = 0; x < this.getWidth(); x += this.backgroundTop.getWidth()) {
                // The step depends on y: the first step is the top image's height, later steps the
                // tile's height.
                for (int y = 0; y < this.getHeight(); y += y == 0 ? this.backgroundTop.getHeight() : this.backgroundTile.getHeight()) {
                    graphics.drawImage(y == 0 ? this.backgroundTop : this.backgroundTile, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        this.drawBoard(graphics);
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the score, hangman frame, letter selector, word, missed letters, the scrollable
     * question panel and, on top, any message or overlay. Most pieces clip to one cell of a strip
     * image and shift the strip so the wanted cell lands in the clip; it also recomputes
     * textHeight.
     */
    private void drawBoard(Graphics g) {
        g.drawImage(this.scoreImage, this.scoreX, 2, Graphics.TOP | Graphics.LEFT);
        String score = Integer.toString(this.points);

        // The digits image is a strip of 6x7 glyphs. Clipping to one cell and shifting the strip
        // left by value*6 shows a single digit.
        for (int digitIndex = 0; digitIndex < score.length(); ++digitIndex) {
            // Digit value from the char; a '7' shifts the strip 42 pixels left.
            int digitValue = score.charAt(digitIndex) - '0';
            g.setClip(this.scoreX + this.scoreImage.getWidth() + 5 + digitIndex * 6, 3, 6, 7);
            g.drawImage(this.digits, this.scoreX + this.scoreImage.getWidth() + 5 + digitIndex * 6 - digitValue * 6, 3, Graphics.TOP | Graphics.LEFT);
        }

        // One frame wide, vertically centered in the area above the question panel.
        g.setClip(this.originX - this.hangmanWidth - 1, (this.getHeight() - this.footerHeight - this.panelHeight) / 2 - this.hangman.getHeight() / 2, this.hangmanWidth - 2, this.hangman.getHeight());
        // Shifts the strip by wrongCount frames; with 20-pixel frames and 3 misses it moves 60
        // pixels left and shows the fourth frame.
        g.drawImage(this.hangman, this.originX - this.hangmanWidth - 1 - this.wrongCount * (this.hangmanWidth - 2), (this.getHeight() - this.footerHeight - this.panelHeight) / 2 - this.hangman.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        // The selector sits in the fourth column, three cells right of originX, in the top row.
        g.setClip(this.originX + this.letterWidth + this.letterWidth + this.letterWidth, this.originY, this.letterWidth, this.letterHeight);
        g.drawImage(this.letterFont, this.originX + this.letterWidth + this.letterWidth + this.letterWidth - (this.currentLetter - 'A') * this.letterWidth, this.originY, Graphics.TOP | Graphics.LEFT);

        int i;
        for (i = 0; i < this.answer.length(); ++i) {
            // Each position of the word gets a cell; guessed letters show their glyph, the rest
            // show cell 26.
            g.setClip(this.originX + i * this.letterWidth + i * this.letterSpacing, this.originY + this.rowGap, this.letterWidth, this.letterHeight);
            if (this.guessedLetters.contains(String.valueOf(this.answer.charAt(i)))) {
                g.drawImage(this.letterFont, this.originX + i * this.letterWidth + i * this.letterSpacing - (this.answer.charAt(i) - 'A') * this.letterWidth, this.originY + this.rowGap, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.letterFont, this.originX + i * this.letterWidth + i * this.letterSpacing - 26 * this.letterWidth, this.originY + this.rowGap, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Missed letters are packed left to right in the third row in guess order; wrongs counts
        // those already drawn.
        int wrongs = 0;

        for (i = 0; i < this.guessedLetters.size(); ++i) {
            boolean correct = false;

            for (int j = 0; j < this.answer.length(); ++j) {
                if (this.guessedLetters.elementAt(i).toString().equals(String.valueOf(this.answer.charAt(j)))) {
                    correct = true;
                    break;
                }
            }

            if (!correct) {
                g.setClip(this.originX + wrongs * this.letterWidth + wrongs * this.letterSpacing, this.originY + this.rowGap * 2, this.letterWidth, this.letterHeight);
                // The extra -letterHeight selects the strip's bottom row of glyphs.
                g.drawImage(this.letterFont, this.originX + wrongs * this.letterWidth + wrongs * this.letterSpacing - (this.guessedLetters.elementAt(i).toString().charAt(0) - 'A') * this.letterWidth, this.originY + this.rowGap * 2 - this.letterHeight, Graphics.TOP | Graphics.LEFT);
                ++wrongs;
            }
        }

        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setFont(this.textFont);
        // The fill covers the whole screen, but the clip limits it to the panel, which becomes
        // black behind white text.
        g.setClip(0, this.getHeight() - this.panelHeight - this.footerHeight, this.getWidth(), this.panelHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(16777215);
        if (this.textWrapper == null) {
            this.textWrapper = new TextWrapper();
        }

        // The wrap width leaves 6 pixels of margin.
        this.textWrapper.setText(g.getFont(), this.question.question, this.getWidth() - 6);
        i = 0;
        // Lines are drawn at y + textHeight + scrollOffset, so a negative offset moves text up and
        // lines outside the panel clip are cut off.
        int y = this.getHeight() - this.panelHeight - this.footerHeight + 1;
        this.textHeight = 0;

        int end;
        // nextLine returns the end index of each wrapped line and -1 when done; i carries the
        // previous end as the next start.
        for (end = this.textWrapper.nextLine(); end > -1; end = this.textWrapper.nextLine()) {
            g.drawString(this.question.question.substring(i, end), this.getWidth() / 2, y + this.textHeight + this.scrollOffset, Graphics.TOP | Graphics.HCENTER);
            this.textHeight += this.lineHeight;
            i = end;
        }

        for (int o = 0; o < this.question.options.length; ++o) {
            // Options are numbered from 1 on screen while selectAnswer indexes them from 0.
            String option = (o + 1) + ". " + this.question.options[o];
            this.textWrapper.setText(g.getFont(), option, this.getWidth() - 6);
            end = 0;

            // Here the roles swap: end holds the previous line's end and i the new one.
            for (i = this.textWrapper.nextLine(); i > -1; i = this.textWrapper.nextLine()) {
                g.drawString(option.substring(end, i), 2, y + this.textHeight + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                this.textHeight += this.lineHeight;
                end = i;
            }
        }

        // The up arrow shows whenever the text is scrolled; the down arrow while text still
        // extends below the panel, e.g. textHeight 60 with offset -28 leaves 32 > 28.
        if (this.scrollOffset < 0) {
            g.drawImage(this.arrowUp, this.getWidth() - this.arrowUp.getWidth() - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        if (this.textHeight + this.scrollOffset > this.panelHeight) {
            g.drawImage(this.arrowDown, this.getWidth() - this.arrowDown.getWidth() - 1, y + this.panelHeight - this.arrowDown.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }

        if (this.message != null) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int width = g.getFont().stringWidth(this.message);
            g.setColor(32, 32, 32);
            // Two boxes of equal size: the dark one sits 2 pixels right of and below the white one
            // as a shadow. Box height follows letterHeight, not the text font.
            g.fillRect(this.getWidth() / 2 - width / 2 - 1, this.getHeight() / 2 - this.letterHeight / 2 - 1, width + 6, this.letterHeight + 6);
            g.setColor(255, 255, 255);
            g.fillRect(this.getWidth() / 2 - width / 2 - 3, this.getHeight() / 2 - this.letterHeight / 2 - 3, width + 6, this.letterHeight + 6);
            g.setColor(0);
            g.drawString(this.message, this.getWidth() / 2, this.getHeight() / 2 - this.letterHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }

        if (this.overlay != null) {
            int overlayWidth = this.overlay.getWidth() / this.overlayFrames;
            int overlayHeight = this.overlay.getHeight();
            // Centers one frame horizontally and shifts the strip left by overlayFrame frames.
            int offsetX = (this.getWidth() - overlayWidth) / 2 - this.overlayFrame * overlayWidth;
            // Vertically centered above the footer, 2 pixels higher.
            int offsetY = (this.getHeight() - this.footerHeight - overlayHeight) / 2 - 2;
            g.setClip((this.getWidth() - overlayWidth) / 2, offsetY, overlayWidth, overlayHeight);
            g.drawImage(this.overlay, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows a centered message for duration milliseconds, then removes it; it sleeps on the
     * calling thread, and serviceRepaints makes each state visible before the wait.
     */
    private void showMessage(String text, int duration) {
        this.message = text;
        this.repaint();
        this.serviceRepaints();

        try {
            Thread.sleep(duration);
        } catch (Throwable ignored) {
        }

        this.message = null;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Plays a strip of animationFrames cells, advancing one cell every 400 ms for cycles full
     * loops, then hides it and resets the frame count to 1 and the index to 0 for the next call.
     * It blocks the caller: 2 frames and 3 cycles take 6 steps, about 2.4 seconds.
     */
    private void showOverlay(Image image, int animationFrames, int cycles) {
        this.overlay = image;
        this.overlayFrames = animationFrames;

        for (int i = 0; i < cycles * this.overlayFrames; ++i) {
            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep(400L);
            } catch (Throwable ignored) {
            }

            ++this.overlayFrame;
            if (this.overlayFrame == this.overlayFrames) {
                this.overlayFrame = 0;
            }
        }

        this.overlay = null;
        this.repaint();
        this.serviceRepaints();
        this.overlayFrames = 1;
        this.overlayFrame = 0;
    }

    /**
     * Leaves busy true so later input is ignored; the answer shows for 2.5 seconds, then the
     * game-over image stays as the overlay until loadQuestions clears it. If that image fails to
     * load, no overlay is shown.
     */
    private void gameOver() {
        this.busy = true;
        this.showMessage(Utils.replace(HangmanTrivia.strings.get("gameover.answer"), "{0}", this.answer), 2500);

        try {
            this.overlay = Image.createImage("/gameover.png");
        } catch (Exception ignored) {
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * RIGHT/6 and LEFT/4 step the selector with wrap-around, FIRE/5 or a key named "OK" guesses
     * the selected letter, and UP/2 and DOWN/8 scroll the panel by one line. Checks run in that
     * order, so a key matching several is handled by the first.
     */
    protected final void keyPressed(int keyCode) {
        if (this.busy) {
            return;
        }

        if (this.getGameAction(keyCode) != RIGHT && keyCode != KEY_NUM6) {
            if (this.getGameAction(keyCode) != LEFT && keyCode != KEY_NUM4) {
                if (this.getGameAction(keyCode) != FIRE && keyCode != KEY_NUM5 && !"OK".equals(this.getKeyName(keyCode))) {
                    if (this.getGameAction(keyCode) != UP && keyCode != KEY_NUM2) {
                        // DOWN scrolls only while text remains below the panel; UP scrolls only
                        // until the offset is back at 0.
                        if ((this.getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) && this.textHeight + this.scrollOffset > this.panelHeight) {
                            this.scrollOffset -= this.lineHeight;
                        }
                    } else if (this.scrollOffset < 0) {
                        this.scrollOffset += this.lineHeight;
                    }
                } else {
                    // A letter already guessed is ignored, with no repaint and no penalty.
                    if (this.guessedLetters.contains(String.valueOf(this.currentLetter))) {
                        return;
                    }

                    this.guessedLetters.addElement(String.valueOf(this.currentLetter));
                    // Painted before the result handlers, which block while their overlays play.
                    this.repaint();
                    this.serviceRepaints();
                    boolean correct = this.answer.indexOf(this.currentLetter) > -1;
                    if (!correct) {
                        this.onWrongGuess();
                    } else {
                        this.onCorrectGuess();
                    }
                }
            } else {
                this.currentLetter = (char) (this.currentLetter - 1 < 'A' ? 'Z' : this.currentLetter - 1);
            }
        } else {
            this.currentLetter = (char) (this.currentLetter + 1 > 'Z' ? 'A' : this.currentLetter + 1);
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Submits option optionIndex, counted from 0, as the trivia answer; ignored while busy or when
     * the index is past the last option.
     */
    public final void selectAnswer(int optionIndex) {
        if (!this.busy && this.question.options.length > optionIndex) {
            this.submitAnswer(this.question.options[optionIndex]);
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Misses 1 to 5 play one of three randomly chosen "incorrect" animations; the sixth shows the
     * full hangman for 2 seconds and then ends the game.
     */
    private void onWrongGuess() {
        if (++this.wrongCount < 6) {
            try {
                this.showOverlay(Image.createImage("/message-incorrect" + (Math.abs(this.random.nextInt()) % 3 + 1) + ".png"), 2, 3);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep(2000L);
            } catch (Throwable ignored) {
            }

            this.gameOver();
        }
    }

    /**
     * Adds 10 points for a correct letter or trivia answer and plays one of three "correct"
     * animations; once every letter of the word is guessed it adds 100 more and starts the next
     * round. Solving a 4-letter word with 4 distinct correct guesses gives 4x10 + 100 = 140
     * points.
     */
    private void onCorrectGuess() {
        this.points += 10;

        try {
            this.showOverlay(Image.createImage("/message-correct" + (Math.abs(this.random.nextInt()) % 3 + 1) + ".png"), 2, 3);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        boolean solved = true;
        for (int i = 0; i < this.answer.length(); i++) {
            if (!this.guessedLetters.contains(String.valueOf(this.answer.charAt(i)))) {
                solved = false;
                break;
            }
        }

        if (solved) {
            this.points += 100;
            this.startRound();
        }
    }

    /**
     * Adds the first letter of the word not yet guessed, at most one per call. Does nothing while
     * busy or when every letter is already guessed. When startNextRound is true and the word
     * becomes complete, the next round starts without the 100-point bonus.
     */
    public final void revealLetter(boolean startNextRound) {
        if (this.busy) {
            return;
        }

        int i = 0;

        while (true) {
            if (i >= this.answer.length()) {
                return;
            }

            // substring yields a one-character String, matching the other entries in
            // guessedLetters.
            String letter = this.answer.substring(i, i + 1);
            if (!this.guessedLetters.contains(letter)) {
                this.guessedLetters.addElement(letter);
                this.repaint();
                this.serviceRepaints();

                if (startNextRound) {
                    boolean solved = true;
                    for (int j = 0; j < this.answer.length(); ++j) {
                        if (!this.guessedLetters.contains(this.answer.substring(j, j + 1))) {
                            solved = false;
                            break;
                        }
                    }

                    if (solved) {
                        this.startRound();
                    }
                }
                break;
            }

            ++i;
        }
    }

    /**
     * Switches the panel to question index and scrolls back to its top.
     */
    private void setQuestion(int index) {
        this.scrollOffset = 0;
        this.question = (Question) this.questions.elementAt(index);
    }

    /**
     * A correct answer reveals one letter without starting a round, then onCorrectGuess scores it
     * and checks whether the word is complete; a wrong answer counts as a miss. Afterwards the
     * next question is shown, wrapping to index 0 after the last.
     */
    private void submitAnswer(String answer) {
        this.question.userAnswer = answer;
        if (this.question.isCorrect()) {
            this.revealLetter(false);
            this.onCorrectGuess();
        } else {
            this.onWrongGuess();
        }

        this.setQuestion(++this.questionIndex == this.questions.size() ? (this.questionIndex = 0) : this.questionIndex);
    }

    /**
     * One trivia entry parsed from a data line; isCorrect holds when the chosen option equals, as
     * a string, the option that was marked "T=".
     */
    private static final class Question {
        String question;
        String correctAnswer;
        String userAnswer;
        String[] options;

        public final boolean isCorrect() {
            return this.correctAnswer.equals(this.userAnswer);
        }
    }
}
