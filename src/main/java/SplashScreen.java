/*
 * Shows a splash canvas for a fixed time and then hands the display to the next screen. The timer
 * thread starts the first time the canvas becomes visible. When the next screen is the MIDlet's
 * main menu, the thread also waits for the MIDlet's initialized flag and runs checkTrial. It
 * switches screens only if the splash is still current, so a screen that checkTrial puts up stays
 * on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a background color and images for a while, then the next screen
 */
public final class SplashScreen extends Canvas implements Runnable {
    private Displayable next;
    private Image background;
    private Image image;
    private int duration;
    /**
     * It is painted before the images, so it fills whatever the images leave uncovered.
     */
    private int backgroundColor;
    private HangmanTrivia midlet;
    /**
     * This keeps a second timer thread from starting when the canvas is hidden and shown again.
     */
    private boolean started = false;

    public SplashScreen(Displayable next, Image background, Image image, int duration, int backgroundColor, HangmanTrivia midlet) {
        this.next = next;
        this.background = background;
        this.image = image;
        this.duration = duration;
        this.backgroundColor = backgroundColor;
        this.midlet = midlet;
    }

    protected final void paint(Graphics g) {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.background != null) {
            g.drawImage(this.background, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.image != null) {
            // Both images share the same centre point, so image is drawn over background.
            g.drawImage(this.image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // the time starts when the splash is first shown
    protected final void showNotify() {
        if (!this.started) {
            this.started = true;
            new Thread(this).start();
        }
    }

    /**
     * Waits duration ms, then shows the next screen. The main menu waits until the MIDlet is
     * initialized, and then the trial check runs over it.
     */
    public final void run() {
        try {
            Thread.sleep(this.duration);
            if (this.next == this.midlet.mainMenu) {
                // The flag is polled every 100 ms with no upper limit, so the main menu never
                // appears before initialization ends.
                while (!this.midlet.initialized) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            // show the next screen now
        }
        if (this.next == this.midlet.mainMenu) {
            // the trial notice shows at once, over the main menu
            this.midlet.checkTrial();
        }
        // without a notice the splash is still current: show the next screen
        Display display = Display.getDisplay(this.midlet);
        // This also keeps the splash from replacing any other screen that became current in the
        // meantime.
        if (display.getCurrent() == this) {
            display.setCurrent(this.next);
        }
    }
}
