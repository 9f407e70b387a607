/*
 * Turns emoji codes inside a string into inline images on a TextView. Each instance fetches
 * FaceData's static and gif code tables once and compiles one regular expression per table.
 * setEmojiText picks a table by its flag, scans the text with that table's expression and attaches
 * an image span over every match.
 */
package com.torretro.wskcss.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.torretro.wskcss.gif.FaceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets a text on a TextView with each emoji code shown as its image.
 */
public class EmojiTextRenderer {
    private Context context;
    private final Map<String, Integer> faceMap = FaceData.getFaceMap();
    private final Map<String, Integer> gifFaceMap = FaceData.getGifFaceMap();
    /**
     * Built once per instance from the same maps the lookups use, so every match is a key of its
     * map and its drawable id can be looked up.
     */
    private final Pattern facePattern = codePattern(faceMap);
    private final Pattern gifFacePattern = codePattern(gifFaceMap);

    public EmojiTextRenderer(Context context) {
        this.context = context;
    }

    /**
     * @param gif true for FaceData's gif table, false for its static one
     */
    public void setEmojiText(TextView textView, String text, boolean gif) {
        Map<String, Integer> codes = gif ? gifFaceMap : faceMap;
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        // Using the line height as the image size makes each emoji a square as tall as one line of
        // text.
        int size = textView.getLineHeight();
        Matcher matcher = (gif ? gifFacePattern : facePattern).matcher(spannable);
        while (matcher.find()) {
            Drawable drawable = context.getResources().getDrawable(codes.get(matcher.group()));
            drawable.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
    }

    /**
     * Matches any code, the longest first where one code starts another.
     */
    private static Pattern codePattern(Map<String, Integer> faceMap) {
        List<String> codes = new ArrayList<>(faceMap.keySet());
        Collections.sort(codes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Longer codes sort first. With the codes "ab" and "abc", the alternation tries
                // "abc" first, so "abcd" matches it whole instead of stopping at "ab".
                return b.length() - a.length();
            }
        });
        StringBuilder regex = new StringBuilder();
        for (String code : codes) {
            // Quoting makes any regex metacharacter inside a code match literally.
            regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(code));
        }
        return Pattern.compile(regex.toString());
    }
}
