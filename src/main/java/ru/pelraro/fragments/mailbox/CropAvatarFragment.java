/*
 * Lets the user crop an image and returns the cropped file's path to the host activity. When the
 * view is created, the fragment either reuses a preview it already holds or reads an
 * InputStreamWrapper from the activity intent and runs ResizeAvatarCommand in the background. A
 * successful resize stores the temp file path and the preview, and sets the crop view's rotation
 * from the EXIF orientation. OK runs CropAvatarCommand on the crop view's bitmap, crop area and
 * rotation, puts the path in the result intent and finishes the activity. Because the instance is
 * retained, previewDrawable and loadingInProgress outlive view recreation.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.fragments.view.CropTransformerView;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.CropAvatarCommand;
import ru.pelraro.mailbox.cmd.ResizeAvatarCommand;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RemoveTempFileCmd;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;

public class CropAvatarFragment extends Fragment {

    private View contentView;
    private CropTransformerView cropView;
    private ProgressBar progressBar;
    private Button okButton;
    private Button cancelButton;
    private String filePath;
    private Drawable previewDrawable;
    /**
     * Set while a resize runs, so a view recreated during loading shows progress instead of
     * starting a second resize.
     */
    private boolean loadingInProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the fields across configuration changes while the views are inflated again each
        // time, so the view fields below always point at the current layout.
        setRetainInstance(true);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.crop_avatar_fragment, container, false);
        contentView = view.findViewById(R.id.content);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        cropView = (CropTransformerView) view.findViewById(R.id.image_transformer_view);
        okButton = (Button) view.findViewById(R.id.ok_btn);
        cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        setupClickListeners();
        // A preview from an earlier successful resize is reused; otherwise loading is started or,
        // if it is already running, only waited for.
        if (previewDrawable != null) {
            cropView.restoreDrawable(previewDrawable);
        } else {
            loadSourceImage();
        }
        return view;
    }

    private void loadSourceImage() {
        // Progress is shown even when a resize is already running, so a recreated view shows the
        // spinner until the pending callback hides it.
        setProgressVisible(true);
        if (!loadingInProgress) {
            Intent intent = getActivity().getIntent();
            InputStreamWrapper streamWrapper = (InputStreamWrapper) intent.getSerializableExtra("extra_input_stream_wrapper");
            resizeInputStream(streamWrapper);
        }
    }

    private void resizeInputStream(InputStreamWrapper streamWrapper) {
        loadingInProgress = true;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The target size is twice the display width, for example 2 * 1080 = 2160 on a display
        // 1080 pixels wide.
        final ResizeAvatarCommand resizeCommand = new ResizeAvatarCommand(getActivity(), new ResizeAvatarCommand.ResizeParams(streamWrapper, 2 * display.getWidth()));
        new AsyncTaskCommand(resizeCommand) {
            @Override
            protected void onAsyncCommandCompleted() {
                // Cleared even when the fragment is detached; the result is then dropped,
                // previewDrawable stays null, and the next onCreateView starts a fresh resize.
                loadingInProgress = false;
                if (isAdded()) {
                    setProgressVisible(false);
                    onResizeCompleted(resizeCommand);
                }
            }
        }.execute();
    }

    @SuppressWarnings("ConstantConditions")
    private void onResizeCompleted(ResizeAvatarCommand resizeCommand) {
        if (ServerCommandBase.statusOK(resizeCommand.getResult())) {
            ResizeAvatarCommand.ResizedImage resizedImage =
                    (ResizeAvatarCommand.ResizedImage) ((CommandResult) resizeCommand.getResult()).getValue();
            filePath = resizedImage.getPath();
            previewDrawable = resizedImage.getDrawable();
            cropView.setDrawable(previewDrawable);
            // EXIF orientation is turned into degrees so that the preview appears upright in the
            // crop view.
            cropView.setRotationDegrees(ImageResizeUtils.orientationToDegrees(resizedImage.getExifOrientation()));
        } else {
            // On failure a toast is shown only when the value is a DetailErrorCode, and the screen
            // is left either way.
            CommandResult.DataResult<?> result = (CommandResult.DataResult<?>) resizeCommand.getResult();
            if (result.getValue() instanceof ChangeAvatarCommand.DetailErrorCode) {
                ChangeAvatarCommand.DetailErrorCode errorCode = (ChangeAvatarCommand.DetailErrorCode) result.getValue();
                Toast.makeText(getActivity(), errorCode.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
            //noinspection ConstantConditions
            getActivity().onBackPressed();
        }
    }

    private void setupClickListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadCroppedAvatar();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is the value of Activity.RESULT_CANCELED.
                getActivity().setResult(0);
                //noinspection ConstantConditions
                getActivity().onBackPressed();
            }
        });
    }

    private void uploadCroppedAvatar() {
        // Only the progress bar is shown; the content stays visible, unlike in setProgressVisible.
        progressBar.setVisibility(View.VISIBLE);
        // Requires the crop view's drawable to be a BitmapDrawable, as set from the resize result.
        Bitmap bitmap = ((BitmapDrawable) cropView.getDrawable()).getBitmap();
        // The rotation is cut to whole degrees by the int cast, so 90.7 becomes 90.
        final CropAvatarCommand cropCommand = new CropAvatarCommand(getActivity(), new CropAvatarCommand.CropParams(bitmap, cropView.getCropArea(), (int) cropView.getImageRotation()));
        new AsyncTaskCommand(cropCommand) {
            @Override
            protected void onAsyncCommandCompleted() {
                CropAvatarCommand command = (CropAvatarCommand) getmCommand();
                if (isAdded()) {
                    Intent intent = new Intent();
                    // The path extra is added only for an OptionalDataResult; otherwise RESULT_OK
                    // is still returned, with no path.
                    if (command.getResult() instanceof CommandResult.OptionalDataResult) {
                        intent.putExtra("extra_file_path",
                                ((CropAvatarCommand.CroppedImage) ((CommandResult.OptionalDataResult) command.getResult()).getValue()).getFilePath());
                    }
                    //noinspection ConstantConditions
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        }.execute();
    }

    /**
     * Removes the temp file written by the resize; filePath stays null until a resize succeeds.
     */
    public void deleteAvatar() {
        new AsyncTaskCommand(new RemoveTempFileCmd(filePath)).execute();
    }

    private void setProgressVisible(boolean isVisible) {
        // Content and progress bar are never visible together.
        contentView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
