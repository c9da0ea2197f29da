/*
 * Maps style ids to StyleProperties groups and creates an empty group whenever an unknown id is
 * read, so setStyleProperty works without the id existing first.
 */
package com.selravel.jwhelper.ChapterData;

public class UserStyles extends BaseDataList<StyleProperties> {

    public void setStyleProperty(Integer styleId, Integer styleType) {
        // The type is stored with value 0, which suits underline and bold since their spans ignore
        // the value.
        setStyleProperty(styleId, styleType, 0);
    }

    public void setStyleProperty(Integer styleId, Integer styleType, Integer value) {
        StyleProperties styleGroup = getStyleProperties(styleId);
        styleGroup.addStyleProperty(styleType, value);
    }

    public StyleProperties getStyleProperties(Integer styleId) {
        StyleProperties styleGroup = this.get(styleId);

        if (styleGroup == null) {
            this.put(styleId, new StyleProperties());
            styleGroup = this.get(styleId);
        }
        return styleGroup;
    }

    public int addUserStyle() {
        int key = getFreeKey();
        this.put(key, new StyleProperties());
        return key;
    }

    /**
     * Stores under the given id, replacing any group already there.
     */
    public int addUserStyle(Integer id, StyleProperties styleProperties) {
        this.put(id, styleProperties);
        return id;
    }

    public Integer getUserStylesId(int index) {
        return keyAt(index);
    }

    public StyleProperties getUserStylesValue(int index) {
        return valueAt(index);
    }

    protected Integer getFreeKey() {
        int maxTry = 1000;
        while (maxTry > 0) {
            maxTry--;
            // Random ids fall in 1000–1999; after 1000 draws that all hit used keys, -1 is
            // returned.
            int key = (int)(Math.random() * 1000 + 1000);
            if (indexOfKey(key) <= -1) {
                return key;
            }
        }
        return -1;
    }
}
