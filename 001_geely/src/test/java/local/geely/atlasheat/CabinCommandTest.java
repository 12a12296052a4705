/*
 * Plain JUnit tests of CabinCommand.parse, which turns a Russian phrase into a command key, or
 * into "" when the phrase is not accepted. Temperatures are taken only from 16 to 30, written in
 * digits or in words. Fixed phrases must match whole after at most one leading verb, with case,
 * spacing and punctuation folded.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CabinCommandTest {
    @Test
    public void temperatureIsTakenOnlyFrom16To30InDigitsOrWords() {
        assertEquals("temp16", CabinCommand.parse("установи 16"));
        assertEquals("temp30", CabinCommand.parse("Выстави температуру тридцать градусов!"));
        assertEquals("temp21", CabinCommand.parse("пожалуйста, поставь на двадцать один градус"));
        // 31 and 15 fall just outside the range and give "".
        assertEquals("", CabinCommand.parse("поставь 31 градус"));
        assertEquals("", CabinCommand.parse("поставь 15"));
        // A fraction such as "с половиной" gives "" rather than a rounded number.
        assertEquals("", CabinCommand.parse("поставь двадцать два с половиной"));
    }

    @Test
    public void phrasesMatchWholeAfterOneVerbAndFolding() {
        assertEquals("seat", CabinCommand.parse("Отключи обогрев водительского сиденья."));
        assertEquals("climate", CabinCommand.parse("  Покажи   климат-контроль "));
        assertEquals("music", CabinCommand.parse("Запусти Яндекс Музыку"));
        assertEquals("pair", CabinCommand.parse("навигатор и музыка"));
        assertEquals("video", CabinCommand.parse("архив записей"));
        assertEquals("heat", CabinCommand.parse("обогревы"));
        // A second verb before the phrase makes it fail.
        assertEquals("", CabinCommand.parse("открой открой навигатор"));
        // Any trailing word makes it fail.
        assertEquals("", CabinCommand.parse("навигатор пожалуйста"));
        // null gives "" instead of throwing.
        assertEquals("", CabinCommand.parse(null));
        // A phrase followed by a long tail gives "".
        assertEquals("", CabinCommand.parse("навигатор " + "а".repeat(120)));
    }
}
