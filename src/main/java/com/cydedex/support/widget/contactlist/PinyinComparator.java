/*
 * Orders contacts by their sort letters: equal letters tie, "#" sorts before everything, "@" sorts
 * after everything, and the rest compare as plain strings.
 */
package com.cydedex.support.widget.contactlist;

import com.cydedex.data.ContactInfo;

import java.util.Comparator;

/**
 * pinyin compare, for sorting contacts
 */
public class PinyinComparator implements Comparator<ContactInfo> {


    @Override
    public int compare(ContactInfo o1, ContactInfo o2) {
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            return 0;
        } else if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
            return 1;
        } else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
            return -1;
        } else {
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }

}
