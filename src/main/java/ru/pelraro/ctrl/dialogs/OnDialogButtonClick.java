/*
 * Marker interface with no methods for button-click callbacks that must be Serializable.
 */
package ru.pelraro.ctrl.dialogs;

import java.io.Serializable;

public interface OnDialogButtonClick extends Serializable {
}
