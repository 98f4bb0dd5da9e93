/*
 * Callback through which a component asks its host to show the avatars tutorial.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.view.EditModeTutorialView;

public interface AvatarsTutorialListener {

	void onAvatarsTutorialRequested(EditModeTutorialView.AvatarsParams params);
}
