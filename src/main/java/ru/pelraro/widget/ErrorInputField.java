/*
 * Contract for an input row that toggles its error display and names itself.
 */
package ru.pelraro.widget;

public interface ErrorInputField {

    void setErrorShown(boolean isShowErrorText);

    String getFieldName();
}
