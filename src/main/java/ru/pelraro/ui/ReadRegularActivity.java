/*
 * Reads the messages of a mailbox folder: the pager adapter is fed by a HeadersAccessorFragment
 * that is looked up by a fixed tag and created only when absent. After a dialog action succeeds it
 * shows the next message in the folder or finishes when there is none.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.pelraro.fragments.adapter.EndlessMailsViewPagerAdapter;
import ru.pelraro.fragments.mailbox.HeadersAccessorFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;

public class ReadRegularActivity extends ReadActivity<EndlessMailsViewPagerAdapter> {

    @Override
    protected EndlessMailsViewPagerAdapter createAdapter(MailViewFragment.HeaderInfo headerInfo) {
        return createRegularAdapter(headerInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which has already built the adapter and through it found or
        // created the accessor.
        getHeadersAccessor().onFinished();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setupTitle() {
        getSupportActionBar().setTitle("");
    }

    protected EndlessMailsViewPagerAdapter createRegularAdapter(MailViewFragment.HeaderInfo<?> headerInfo) {
        return new EndlessMailsViewPagerAdapter(this, headerInfo, getHeadersAccessor());
    }

    private HeadersAccessorFragment createHeadersAccessor()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        HeadersAccessorFragment fragment = HeadersAccessorFragment.newInstance(getHeaderInfo().getFolderId());
        transaction.add(fragment, "headers_accessor_fragment");
        transaction.commit();
        // Runs the add at once so the next findFragmentByTag finds this fragment and a second
        // accessor is not created.
        getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    private HeadersAccessorFragment getHeadersAccessor()
    {
        HeadersAccessorFragment fragment = (HeadersAccessorFragment) getSupportFragmentManager().findFragmentByTag("headers_accessor_fragment");
        return fragment == null ? createHeadersAccessor() : fragment;
    }


    @Override
    protected void onDialogResult(int requestCode, Intent data) {
        // After the base logging, moves to the next header, or closes the activity when there is
        // none.
        super.onDialogResult(requestCode, data);
        if (hasNextMessage())
        {
            openNextMessage();
        }
        else
        {
            finish();
        }
    }

    private boolean hasNextMessage()
    {
        int currentPosition = getAdapter().getCurrentPosition();
        // Example: with 5 headers, position 3 has a next message, position 4 does not, and -1
        // never does.
        return currentPosition >= 0 && currentPosition < getAdapter().getHeadersCount() - 1;
    }

    protected void openNextMessage()
    {
        int currentPosition = getAdapter().getCurrentPosition();
        // Only the adapter's header is moved here; marking read and clearing the notification then
        // apply to the fragment getCurrentFragment finds.
        getAdapter().setHeaderInfo(getAdapter().getHeaderInfoAt(currentPosition + 1));
        markCurrentRead();
        clearCurrentNotification();
    }


}
