/*
 * Drives editText one call at a time through keyPressed on the canvas of a game made by blank(),
 * so no game loop runs and the helpers treat each editText call as one frame. The tests check
 * multi-tap cycling, the pause that closes a letter group, deletion, the space key and the
 * ten-letter cap.
 */
package pelrirel;

import static org.junit.Assert.assertEquals;
import static pelrirel.Phone.*;

import org.junit.Test;

/**
 * editText, the multi-tap name entry: one call a frame, a key pressed before a call.
 */
public class EditTextTest {

    private Main m;

    private String name = "";

    /**
     * Presses without releasing, so another type of the same key counts as a further tap; the
     * edited text replaces name.
     */
    private String type(int key) {
        m.Cx.keyPressed(key);
        name = m.editText(name);
        return name;
    }

    private void idle(int frames) {
        for (int i = 0; i < frames; i++) {
            name = m.editText(name);
        }
    }

    @Test
    public void eachKeyCyclesItsLettersThenItsDigit() throws Exception {
        m = blank();
        // Each string is a key and then the text expected after each press: "3DEF3D" expects D, E,
        // F, 3 and D again, each replacing the last letter, since start stays fixed.
        String[] keys = {"2ABC2\u00c7A", "3DEF3D", "6MNO6\u00d1M", "7PQRS7P", "9WXYZ9W", "1.1 .", "0 0 "};
        for (String k : keys) {
            String start = name;
            for (int i = 1; i < k.length(); i++) {
                assertEquals("key " + k.charAt(0) + " press " + i, start + k.charAt(i), type(k.charAt(0)));
            }
            // Twenty idle frames close the group, and name is cleared by hand so each key starts
            // from empty.
            idle(20);
            name = "";
        }
    }

    @Test
    public void anotherKeyOrAPauseStartsTheNextLetter() throws Exception {
        m = blank();
        type('2');
        type('3');
        assertEquals("AD", name);
        // 18 idle frames still count as one group, so '3' turns D into E; 19 more close it, so the
        // next '3' appends a new D.
        idle(18);
        assertEquals("within the group", "AE", type('3'));
        idle(19);
        assertEquals("the group closed", "AED", type('3'));
    }

    @Test
    public void upOrClearDeletesRightAddsASpaceAndTenLettersAreTheMost() throws Exception {
        m = blank();
        name = "ABC";
        // Key code -8 deletes like UP. At ten letters neither '2' nor RIGHT adds anything, and the
        // keys are released so that UP is a fresh press.
        assertEquals("AB", type(Phone.UP));
        assertEquals("A", type(-8));
        assertEquals("A ", type(Phone.RIGHT));
        name = "ABCDEFGHIJ";
        assertEquals("ABCDEFGHIJ", type('2'));
        m.Cx.keyReleased('2');
        assertEquals("ABCDEFGHIJ", type(Phone.RIGHT));
        m.Cx.keyReleased(Phone.RIGHT);
        assertEquals("ABCDEFGHI", type(Phone.UP));
        name = "A";
        assertEquals("", type(Phone.UP));
    }
}
