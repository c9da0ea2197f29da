/*
 * Holds one styled range of a linked book text as boxed start and end character positions, set by
 * the constructor.
 */
package com.selravel.jwhelper.ChapterData;

/**
 * One styled span of a linked book text: Start and End character positions.
 */
public class Style
{
    public Integer Start;
    public Integer End;

    public Style(Integer Start, Integer End) {
        this.Start = Start;
        this.End = End;
    }
}
