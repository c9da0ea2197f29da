/*
 * Holds one text style as a map from style type code to an integer value, and turns it into
 * Android spans on a SpannableStringBuilder. Callers fill it with addStyleProperty, then
 * applyStyleProperties walks each stored type and attaches the matching span over one start–end
 * range, and applySelectedStyle can lay a blue foreground on top. getAvailableStylePropertiesTypes
 * enumerates the consecutive type codes.
 */
package com.selravel.jwhelper.ChapterData;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;

import com.selravel.jwhelper.Debug;

import java.util.ArrayList;

public class StyleProperties extends SparseArray<Integer> {
    public final static Integer STYLE_TYP_NONE = 0;
    /**
     * Type codes are consecutive from 100: underline 100, background 101, foreground 102, bold
     * 103, with COUNT 104 as the exclusive end.
     */
    protected final static Integer STYLE_TYP_FIRST_INDEX = 100;
    public final static Integer STYLE_TYP_UNDERLINE = StyleProperties.STYLE_TYP_FIRST_INDEX;
    public final static Integer STYLE_TYP_BACKGROUNDCOLOR = StyleProperties.STYLE_TYP_UNDERLINE + 1;
    public final static Integer STYLE_TYP_FOREGROUNDCOLOR = StyleProperties.STYLE_TYP_BACKGROUNDCOLOR + 1;
    public final static Integer STYLE_TYP_BOLD = StyleProperties.STYLE_TYP_FOREGROUNDCOLOR + 1;
    protected final static Integer STYLE_TYP_COUNT = StyleProperties.STYLE_TYP_BOLD + 1;

    public StyleProperties(Integer initStyleTyp, Integer initValue) {
        addStyleProperty(initStyleTyp, initValue);
    }

    public StyleProperties() {
    }

    /**
     * Putting an existing type again replaces its value; for underline and bold the value is
     * stored but never read.
     */
    public void addStyleProperty(Integer styleType, Integer value) {
        this.put(styleType, value);
    }

    public SpannableStringBuilder applyStyleProperties(String text, int start, int end) {
        return applyStyleProperties(new SpannableStringBuilder(text), start, end);
    }

    public SpannableStringBuilder applyStyleProperties(SpannableStringBuilder text, int start, int end) {
        // SparseArray keeps its keys sorted, so spans are attached in type-code order; any other
        // code, STYLE_TYP_NONE included, adds no span.
        for (int j = 0; j < this.size(); j++) {
            try {
                int styleType = this.keyAt(j);
                if (styleType == STYLE_TYP_UNDERLINE) {
                    text.setSpan(new UnderlineSpan(), start, end, 0);
                } else if (styleType == STYLE_TYP_BACKGROUNDCOLOR) {
                    text.setSpan(new BackgroundColorSpan(this.valueAt(j)), start, end, 0);
                } else if (styleType == STYLE_TYP_FOREGROUNDCOLOR) {
                    text.setSpan(new ForegroundColorSpan(this.valueAt(j)), start, end, 0);
                } else if (styleType == STYLE_TYP_BOLD) {
                    text.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                }
            } catch (IndexOutOfBoundsException ex) {
                Debug.printError("style invalid");
                ex.printStackTrace();
            }
        }
        return text;
    }

    public SpannableStringBuilder applySelectedStyle(SpannableStringBuilder text, int start, int end) {
        text.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, 0);
        return text;
    }

    public static boolean hasColorValue(int styleType) {
        return (styleType == STYLE_TYP_BACKGROUNDCOLOR || styleType == STYLE_TYP_FOREGROUNDCOLOR);
    }

    public Integer getStyleId(int index) {
        return this.keyAt(index);
    }

    public Integer getStyleValue(int id) {
        return this.get(id);
    }

    /**
     * Yields 100 through 103 in order; STYLE_TYP_NONE is left out because the loop starts at the
     * first index.
     */
    public static ArrayList<Integer> getAvailableStylePropertiesTypes() {
        ArrayList<Integer> result = new ArrayList<Integer>();

        for (int i = STYLE_TYP_FIRST_INDEX; i < STYLE_TYP_COUNT; i++) {
            result.add(i);
        }
        return result;
    }
}
