package com.dalsabex.utils;

import android.text.TextUtils;

public class EmojiUtil {

    /**
     * True when the text holds an emoji: a surrogate pair (characters outside the Basic
     * Multilingual Plane) or a character from the BMP emoji symbol ranges.
     */
    public static boolean containsEmoji(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        // Scans UTF-16 units one by one, so a single half of a surrogate pair is enough for a
        // match.
        for (int i = 0; i < source.length(); i++) {
            if (isEmojiCharacter(source.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmojiCharacter(char c) {
        // Any surrogate counts, even an unpaired one. 0xFE0F and 0x200D are the variation selector
        // and zero-width joiner used inside emoji sequences.
        return Character.isSurrogate(c)
                || (c >= 0x2600 && c <= 0x27BF)
                || (c >= 0x2B00 && c <= 0x2BFF)
                || (c >= 0x2190 && c <= 0x21FF)
                || c == 0x3030 || c == 0x303D || c == 0x00A9 || c == 0x00AE || c == 0x2122
                || c == 0xFE0F || c == 0x200D;
    }
}
