/*
 * Looks up a BaseStyle by id, creating an empty one on request; the lookup result, even null, is
 * put back under that id.
 */
package com.selravel.jwhelper.ChapterData;

public class StylingList extends BaseDataList<BaseStyle> {

    public BaseStyle getStyling(Integer styleId, boolean createIfNotExists) {
        BaseStyle result = super.get(styleId);

        if (result == null && createIfNotExists) {
            result = new BaseStyle();
        }
        super.put(styleId, result);

        return result; // could be null, if result not exist
    }
}
