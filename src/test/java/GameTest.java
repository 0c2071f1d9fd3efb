/*
 * Plays the hangman and trivia game on the emulated phone. Private fields of the game canvas are
 * read through Phone.field to check the round, points, guessed letters, wrong count and scrolling.
 * Each test starts a fresh game and returns to the menu afterwards. The bundled word and trivia
 * resources are read as text to check that the chosen word and question come from them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing: new game, guessing, answering, scrolling, cheat and quit. */
public class GameTest {
    private GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void newGame() {
        game = Phone.play();
    }

    private String word() {
        // Fields are read by name, so renaming them in the game breaks these tests.
        return (String) Phone.field(game, "answer");
    }

    private int number(String field) {
        return ((Number) Phone.field(game, field)).intValue();
    }

    private Object question() {
        return Phone.field(game, "question");
    }

    private void guess(char letter) {
        Phone.guess(game, letter);
    }

    private Vector guessed() {
        return (Vector) Phone.field(game, "guessedLetters");
    }

    private String resource(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            // ISO-8859-1 maps each byte to exactly one char, so no byte of the resource is lost or
            // rejected.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @After
    public void backToTheMenu() {
        Display.getDisplay(Phone.midlet).setCurrent(Phone.midlet.mainMenu);
    }

    @Test
    public void newGameAsksABundledQuestionInRoundOne() throws Exception {
        assertEquals(1, number("round"));
        assertTrue(resource("/trivia").contains((String) Phone.field(question(), "question") + "|"));
        // The leading newline lets the first word also match as newline, word, newline.
        String words = "\n" + resource("/words1") + resource("/words2") + resource("/words3") + resource("/words4");
        assertTrue(word(), words.contains("\n" + word() + "\n"));
    }

    private char missing(String word) {
        // It counts up from 'A' to the first char not in word, which gives a letter that is sure
        // to be a wrong guess.
        char letter = 'A';
        while (word.indexOf(letter) > -1) {
            letter++;
        }
        return letter;
    }

    @Test
    public void rightLettersScoreRepeatsCostNothingAndTheWholeWordGivesRoundTwo() {
        String word = word();
        guess(word.charAt(0));
        // Each right letter scores 10 points.
        assertEquals(10, game.points);
        // Guessing the same letter again with key 5 must leave both the list and the points
        // unchanged.
        Phone.key('5');
        assertEquals(1, guessed().size());
        assertEquals(10, game.points);
        guess(missing(word));
        assertEquals(1, number("wrongCount"));
        int letters = 1;
        for (int i = 1; i < word.length(); i++) {
            // Each distinct letter is guessed once, at its first position. Example: LEVEL has L
            // guessed first, then E and V, so letters is 3 and the expected score is 3 × 10 + 100
            // = 130.
            if (word.indexOf(word.charAt(i)) == i) {
                guess(word.charAt(i));
                letters++;
            }
        }
        assertEquals(2, number("round"));
        assertEquals(10 * letters + 100, game.points);
    }

    @Test
    public void theSixthWrongLetterEndsTheGameAndShowsTheWord() {
        String word = word();
        for (int i = 0; i < 5; i++) {
            // The vector's text lists the letters already tried, so appending it to the word also
            // rules them out, and each guess is a new wrong letter.
            guess(missing(word + guessed()));
        }
        assertEquals(5, number("wrongCount"));
        char last = missing(word + guessed());
        // Key 6 steps the current letter until it is the sixth wrong one, and pressing 5 then
        // guesses it.
        while ((Character) Phone.field(game, "currentLetter") != last) {
            Phone.key('6');
        }
        Phone.press('5');
        // Both are awaited because the message and the overlay appear only after the guess
        // returns.
        Phone.await("the word to show", () -> ("The word was " + word).equals(Phone.field(game, "message")));
        Phone.await("game over", () -> Phone.field(game, "overlay") != null);
        assertTrue(game.busy);
    }

    @Test
    public void answersRevealAndScoreOrCountAsWrongAndTheNextQuestionFollows() {
        Object first = question();
        String[] options = (String[]) Phone.field(first, "options");
        // This is the index of the right option; the answer commands are numbered from 1.
        int right = Arrays.asList(options).indexOf(Phone.field(first, "correctAnswer"));
        Phone.command("menu.answer" + (right + 1));
        assertEquals(10, game.points);
        assertEquals(1, guessed().size());
        Object second = question();
        assertNotSame(first, second);
        String[] secondOptions = (String[]) Phone.field(second, "options");
        // It picks option 1, or option 2 when option 1 is right, so the answer is always wrong.
        int wrong = secondOptions[0].equals(Phone.field(second, "correctAnswer")) ? 1 : 0;
        Phone.command("menu.answer" + (wrong + 1));
        assertEquals(1, number("wrongCount"));
        // A wrong answer costs no points but adds to wrongCount.
        assertEquals(10, game.points);
        assertNotSame(second, question());
    }

    @Test
    public void upAndDownScrollTheQuestionPanel() {
        int line = number("lineHeight");
        // The test waits for a paint so that textHeight is known and taller than the panel;
        // otherwise there would be nothing to scroll.
        Phone.await("the question to be painted", () -> number("textHeight") > number("panelHeight"));
        Phone.key('8');
        // One press of 8 scrolls down one line, shown as a negative offset, and 2 brings it back
        // to 0.
        assertEquals(-line, number("scrollOffset"));
        Phone.key('2');
        assertEquals(0, number("scrollOffset"));
    }

    @Test
    public void aWordTooWideForTheQuestionPanelIsCutToFit() {
        Font font = (Font) Phone.field(game, "textFont");
        // The width is 6 pixels less than the canvas, the width this test checks each line
        // against.
        int width = game.getWidth() - 6;
        String word = "Pneumonoultramicroscopicsilicovolcanoconiosis";
        TextWrapper wrapper = new TextWrapper();
        wrapper.setText(font, word, width);
        // nextLine returns each line's end index and -1 when done, and each piece must fit the
        // width even though the word has no spaces.
        for (int start = 0, end = wrapper.nextLine(); end > -1; start = end, end = wrapper.nextLine()) {
            assertTrue(word.substring(start, end), font.stringWidth(word.substring(start, end)) <= width);
        }
    }

    @Test
    public void cheatRevealsLettersAndTheLastOneStartsRoundTwoWithoutBonus() {
        Phone.command("menu.cheat");
        assertEquals(1, guessed().size());
        while (number("round") == 1) {
            // Cheat reveals one letter per use until the word is complete and round becomes 2.
            // Points stay 0 because revealed letters and the completed word score nothing.
            Phone.command("menu.cheat");
        }
        assertEquals(0, game.points);
    }

    @Test
    public void quitAsksThenTheScoreFormRefusesAShortName() {
        // A single letter padded with spaces must be refused by the score form, just as the chat
        // login refuses it.
        Form form = Phone.quitWithScore(game, " a ");
        assertEquals(Phone.s("error.loginValidation"), Phone.text(Phone.screen("error.title")));
        Phone.command("cmd.dismissForm");
        Phone.await("the score form again", () -> Phone.current() == form);
        Phone.command("menu.cancel");
        Phone.mainMenu();
    }
}
