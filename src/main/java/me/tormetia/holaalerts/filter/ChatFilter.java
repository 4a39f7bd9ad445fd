package me.tormetia.holaalerts.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.tormetia.holaalerts.config.ConfigManager;

/**
 * Compiles configured word lists into regexes and masks matches with stars of equal length.
 */
public class ChatFilter {
    private static final Map<Character, Character> LEET_MAP = new HashMap<>();

    static {
        LEET_MAP.put('4', 'a');
        LEET_MAP.put('@', 'a');
        LEET_MAP.put('3', 'e');
        LEET_MAP.put('!', 'i');
        LEET_MAP.put('1', 'i');
        LEET_MAP.put('0', 'o');
        LEET_MAP.put('5', 's');
        LEET_MAP.put('$', 's');
        LEET_MAP.put('7', 't');
        LEET_MAP.put('+', 't');
        LEET_MAP.put('8', 'b');
        LEET_MAP.put('9', 'g');
        LEET_MAP.put('(', 'c');
        LEET_MAP.put(')', 'c');
        LEET_MAP.put('[', 'c');
        LEET_MAP.put(']', 'c');
    }

    private final ConfigManager configManager;
    private final List<Pattern> swearWordPatterns = new ArrayList<>();
    private final List<Pattern> adsPatterns = new ArrayList<>();
    private final List<Pattern> whitelistPatterns = new ArrayList<>();
    private Pattern urlPattern;

    public ChatFilter(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Rebuilds all compiled regex patterns from the latest ConfigManager lists.
     * Call this after reload to keep runtime logic in sync.
     */
    public void compilePatterns() {
        swearWordPatterns.clear();
        adsPatterns.clear();
        whitelistPatterns.clear();
        swearWordPatterns.addAll(compileWordPatterns(configManager.getSwearWords(), true));
        adsPatterns.addAll(compileWordPatterns(configManager.getAdsWords(), false));
        whitelistPatterns.addAll(compileListPatterns(configManager.getAdsWhitelist()));
        urlPattern = Pattern.compile("(?i)\\b(?:https?://|www\\.)\\S+|\\b\\w+\\.(?:com|net|org|ir|io|xyz|co|cc|info|biz)\\b\\S*");
    }

    /**
     * Converts common leetspeak (1337) substitutions to standard letters.
     * Example: "b4d" -> "bad"
     */
    public String convertToStandard(String message) {
        StringBuilder sb = new StringBuilder();

        // Lower-cases before lookup, so the result is always lower case; one char in gives one
        // char out, so positions line up with the input.
        for (char c : message.toLowerCase().toCharArray()) {
            sb.append(LEET_MAP.getOrDefault(c, c));
        }

        return sb.toString();
    }

    /**
     * Returns true if the message contains any swear word.
     */
    public boolean containsSwearWord(String message) {
        // Returns false until compilePatterns has run, since the pattern list starts empty.
        if (message == null || swearWordPatterns.isEmpty()) {
            return false;
        }

        // The raw message is matched as is; the patterns are already case-insensitive and no leet
        // conversion happens here.
        for (Pattern p : swearWordPatterns) {
            if (p.matcher(message).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Censors the message:
     * - If ads filtering is enabled and no whitelist token is present -> mask URLs and ADS phrases
     * - If bad-word filtering is enabled -> mask bad words
     */
    public String censorMessage(String message) {
        String result = message;

        // A single whitelisted token anywhere in the message skips URL and ad masking for the
        // whole message, but not bad-word masking.
        if (configManager.isAdsEnabled()) {
            if (!containsWhitelistedPattern(result)) {
                // URLs are starred before ad phrases, so ad patterns then run over the starred
                // text.
                result = censorUrls(result); // mask URLs first
                result = replaceMatches(result, adsPatterns);
            }
        }

        if (configManager.isBadWordsEnabled()) {
            result = replaceMatches(result, swearWordPatterns);
        }

        return result;
    }

    private String censorUrls(String text) {
        // Null until compilePatterns has run; the text passes through unchanged.
        if (urlPattern == null) return text;
        Matcher m = urlPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int len = m.group().length();
            String stars = repeatSafe("*", len);
            m.appendReplacement(sb, Matcher.quoteReplacement(stars));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private boolean containsWhitelistedPattern(String message) {
        if (message == null || whitelistPatterns.isEmpty()) {
            return false;
        }

        for (Pattern p : whitelistPatterns) {
            if (p.matcher(message).find()) {
                return true;
            }
        }

        return false;
    }

    private String replaceMatches(String text, List<Pattern> patterns) {
        String result = text;

        // Each pattern runs over the previous pattern's output, so later patterns see earlier
        // matches as stars.
        for (Pattern p : patterns) {
            result = replaceEachMatchWithStars(result, p);
        }

        return result;
    }

    private String replaceEachMatchWithStars(String input, Pattern pattern) {
        Matcher m = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            // A 5-char match such as "hello" becomes "*****", keeping the message length
            // unchanged.
            int len = m.end() - m.start();
            String stars = repeatSafe("*", len); // keep same length so layout stays consistent

            m.appendReplacement(sb, Matcher.quoteReplacement(stars));
        }

        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Exact-length star filler. Falls back to "*" when the unit is null or empty.
     */
    private String repeatSafe(String unit, int length) {
        if (unit == null || unit.isEmpty()) {
            unit = "*";
        }

        StringBuilder sb = new StringBuilder(length);
        int i = 0;

        while (sb.length() < length) {
            sb.append(unit.charAt(i % unit.length()));
            i++;
        }

        return sb.toString();
    }

    /**
     * Creates case-insensitive word regexes from literal words.
     *
     * @param words list of words
     * @param wordBoundary if true, we add negative lookbehind/ahead for letters so we're not matching inside other words
     *
     *                     Note:
     *                     We are quoting the tokens so characters like '.' or '-' are treated literally.
     */
    private List<Pattern> compileWordPatterns(List<String> words, boolean wordBoundary) {
        List<Pattern> patterns = new ArrayList<>();

        if (words == null) {
            return patterns;
        }

        for (String word : words) {
            if (word == null || word.isEmpty()) {
                continue;
            }

            StringBuilder regexBuilder = new StringBuilder();
            regexBuilder.append("(?i)");

            // Letter lookarounds instead of \b make digits and punctuation count as separators, so
            // "bad1" matches "bad" but "badge" does not.
            if (wordBoundary) {
                regexBuilder.append("(?<!\\p{L})"); // ensure not preceded by a letter
            }

            // Null or empty entries are skipped above; an empty pattern would match at every
            // position.
            regexBuilder.append(Pattern.quote(word));

            if (wordBoundary) {
                regexBuilder.append("(?!\\p{L})"); // ensure not followed by a letter
            }

            patterns.add(Pattern.compile(regexBuilder.toString()));
        }

        return patterns;
    }

    /**
     * Compiles whitelist entries into case-insensitive literal patterns.
     */
    private List<Pattern> compileListPatterns(List<String> patterns) {
        List<Pattern> compiled = new ArrayList<>();

        if (patterns == null) {
            return compiled;
        }

        for (String p : patterns) {
            if (p == null || p.isEmpty()) {
                continue;
            }

            compiled.add(Pattern.compile("(?i)" + Pattern.quote(p))); // case-insensitive
        }

        return compiled;
    }
}
