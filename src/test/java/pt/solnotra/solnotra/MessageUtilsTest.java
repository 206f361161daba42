/*
 * Pins MessageUtils' rules with fixed inputs whose results are written out, so a change to the
 * part limit, numbering, signature or number rules shows here first.
 */
package pt.solnotra.solnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules that sending rests on: how a message is split and signed, and which numbers go. */
@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {
    /**
     * A new char array is all '\0', which replace turns into c: repeat('a', 3) gives "aaa".
     */
    static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void splitKeepsUpTo138CharsWholeAndNumbersLongerParts() {
        // 138 characters still fit in a single part.
        assertEquals(1, MessageUtils.splitMessage(repeat('a', 138)).size());
        // 130 letters, a space and 15 more make 146, past the limit: the split falls at the space
        // and each part gets a newline and its k/n number.
        ArrayList<String> parts = MessageUtils.splitMessage(repeat('a', 130) + " fim da mensagem");
        assertEquals(2, parts.size());
        assertEquals(repeat('a', 130) + "\n(1/2)", parts.get(0));
        assertEquals("fim da mensagem\n(2/2)", parts.get(1));
        assertEquals("118 / 2", MessageUtils.getCharCounter(parts));
        // A single-part message gives an empty counter.
        assertEquals("", MessageUtils.getCharCounter(MessageUtils.splitMessage("Olá")));
    }

    @Test
    public void signatureGoesOnlyWhereItFits() {
        ArrayList<String> signed = MessageUtils.splitMessageWithSignature(RuntimeEnvironment.getApplication(), "Olá");
        assertEquals("Olá\nSolnoTra App", signed.get(0));
        String full = repeat('a', 130);
        // At 130 characters only the newline is added, so the signature is dropped where it would
        // not fit.
        assertEquals(full + "\n", MessageUtils.splitMessageWithSignature(RuntimeEnvironment.getApplication(), full).get(0));
    }

    @Test
    public void onlyPortugueseMobileNumbersAreSentTo() {
        // Both international prefixes and the spaces are stripped, leaving the nine digits.
        assertEquals("912000000", MessageUtils.extractMobileNumber("+351 912 000 000"));
        assertEquals("912000000", MessageUtils.extractMobileNumber("00351912000000"));
        // Another country code, a number starting with 2 and a name all give null.
        assertNull(MessageUtils.extractMobileNumber("0044912000000"));
        assertNull(MessageUtils.extractMobileNumber("210000000"));
        assertNull(MessageUtils.extractMobileNumber("Ana"));
    }
}
