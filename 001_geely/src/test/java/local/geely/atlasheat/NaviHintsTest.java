/*
 * Pins NaviHints.extract on title and text pairs. A leading distance comes first, then the other
 * text, with inner whitespace collapsed to one space and an empty or duplicate text left out. The
 * result is null when the title doesn't start with a distance, the distance is too large as in
 * 12000 м, or the title is too long.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NaviHintsTest {
    @Test
    public void distanceComesFirstAndOnlyADistanceMakesAHint() {
        assertEquals("300 м · Поверните направо", NaviHints.extract("Поверните направо", "300 м"));
        assertEquals("1,5 км · Ленинский проспект", NaviHints.extract("1,5 км", "Ленинский\n\tпроспект"));
        assertEquals("350 м осталось", NaviHints.extract("350 м осталось", ""));
        assertEquals("200 м", NaviHints.extract("200 м", "200 м"));
        assertNull(NaviHints.extract("12000 м", "прямо"));
        assertNull(NaviHints.extract("Через 300 м", "налево"));
        assertNull(NaviHints.extract("300 м" + " ".repeat(160), "налево"));
    }
}
