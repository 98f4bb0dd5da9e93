/*
 * Checks that ChoosePhotoActions.getAvailableActions builds the avatar source list from two camera
 * flags in a fixed order: any cameras come first, and the gallery and document entries always come
 * last.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import ru.pelraro.ctrl.dialogs.ChoiceDialog;

/**
 * The avatar source dialog offers a camera only where the device has it; the gallery and the file
 * picker are always there.
 */
public class ChoosePhotoActionsTest {

    @Test
    public void camerasAreOfferedOnlyWhenPresent() {
        // With both flags false, only the two non-camera items remain, in the same relative order
        // as in the full list.
        assertArrayEquals(new ChoiceDialog.ChoiceItem[]{ChoosePhotoActions.GALLERY, ChoosePhotoActions.DOCUMENT},
                ChoosePhotoActions.getAvailableActions(false, false));
        assertArrayEquals(new ChoiceDialog.ChoiceItem[]{ChoosePhotoActions.CAMERA, ChoosePhotoActions.FRONT_CAMERA,
                        ChoosePhotoActions.GALLERY, ChoosePhotoActions.DOCUMENT},
                ChoosePhotoActions.getAvailableActions(true, true));
    }
}
