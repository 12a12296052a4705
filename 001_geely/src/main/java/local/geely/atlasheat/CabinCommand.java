/*
 * Maps a Russian spoken phrase to a short command key. Temperature requests become temp16 to
 * temp30, heating-off phrases become seat or wheel, and fixed screen names map to keys such as nav
 * or climate. Text is normalized first, and null input, text over 120 characters or anything
 * unrecognized yields an empty string.
 */
package local.geely.atlasheat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CabinCommand {
    /**
     * Group 1 is lazy so an optional trailing degree word stays out of it; matches requires the
     * whole normalized text to fit the pattern.
     */
    private static final Pattern TEMP = Pattern.compile("(?:поставь|установи|выстави) " +
            "(?:температуру )?(?:на )?(.+?)(?: градус(?:а|ов)?)?");

    static String parse(String text) {
        if (text == null || text.length() > 120) return "";
        // Lowercasing with a Russian locale and folding ё to е lets a phrase match whichever
        // letter was spoken.
        String value = text.toLowerCase(new Locale("ru")).replace('ё', 'е');
        // Collapses whitespace, drops trailing punctuation and a leading polite word so the exact
        // comparisons below can succeed.
        value = value.replaceAll("\\s+", " ").trim().replaceAll("[.!?]+$", "")
                .replaceFirst("^пожалуйста,? ", "");
        Matcher matcher = TEMP.matcher(value);
        if (matcher.matches()) {
            String[] words = {"шестнадцать", "семнадцать", "восемнадцать", "девятнадцать", "двадцать",
                    "двадцать один", "двадцать два", "двадцать три", "двадцать четыре", "двадцать пять",
                    "двадцать шесть", "двадцать семь", "двадцать восемь", "двадцать девять", "тридцать"};
            // words[index] and the number 16 + index name the same value: index 4 accepts двадцать
            // or 20 and returns temp20. Anything else falls through to the checks below.
            for (int index = 0; index < words.length; index++) {
                if (matcher.group(1).equals(words[index]) ||
                        matcher.group(1).equals(String.valueOf(16 + index))) return "temp" + (16 + index);
            }
        }
        if (value.matches("(выключи|отключи) (подогрев|обогрев) " +
                "(сиденья|кресла|водительского кресла|водительского сиденья)")) return "seat";
        if (value.matches("(выключи|отключи) (подогрев|обогрев) руля")) return "wheel";
        // Strips a leading open, launch or show verb so bare and verb-prefixed names reach the
        // same case.
        value = value.replaceFirst("^(открой|запусти|покажи) ", "");
        return switch (value) {
            case "яндекс навигатор", "навигатор" -> "nav";
            case "яндекс музыка", "музыку", "яндекс музыку", "музыка" -> "music";
            case "навигатор и музыка", "навигатор и музыку" -> "pair";
            case "климат-контроль", "климат контроль", "климат" -> "climate";
            case "подогревы", "обогревы" -> "heat";
            case "режим вождения", "режимы движения", "режим движения" -> "drive";
            case "архив записей", "видеорегистратор" -> "video";
            default -> "";
        };
    }
}
