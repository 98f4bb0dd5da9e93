/*
 * Mutable pair of a display title and an integer index; toString returns the title, so widgets
 * that render items with toString show it.
 */
package ru.pelraro.fragments.mailbox;

public class LabeledValue {
    private String title;
    private int index;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return title;
    }
}
