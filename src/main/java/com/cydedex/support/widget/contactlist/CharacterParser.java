package com.cydedex.support.widget.contactlist;

/**
 * Turns a name into the letters it is sorted and indexed by: the pinyin of each Chinese
 * character (see {@link Character2Spell}), other characters as they are.
 */
public class CharacterParser {

    private static final CharacterParser instance = new CharacterParser();

    public static CharacterParser getInstance() {
        return instance;
    }

    public String getSelling(String chs) {
        return Character2Spell.getPinYin(chs);
    }
}
