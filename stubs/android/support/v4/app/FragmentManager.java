// Stand-in for the Android support library's FragmentManager: moves fragments through their lifecycle, puts their views in their containers, keeps the back stack.
package android.support.v4.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    final FragmentActivity mHost;
    final Fragment mParent;
    int mCurState = INITIALIZING;
    boolean mDestroyed;

    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    private final ArrayList<Fragment> mActive = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<Runnable> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mExecuting;
    private boolean mPosted;

    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            mPosted = false;
            execPendingActions();
        }
    };

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public boolean executePendingTransactions() {
        return execPendingActions();
    }

    public void popBackStack() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                popBackStackState();
            }
        });
    }

    public boolean popBackStackImmediate() {
        execPendingActions();
        return popBackStackState();
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    /**
     * Only added fragments are searched here. The support library then also looks through active
     * ones, so it finds a fragment removed onto the back stack, while this stub gives null.
     */
    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mContainerId == id) return mAdded.get(i);
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = mActive.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(mActive.get(i).mTag)) return mActive.get(i);
        }
        return null;
    }

    // the added fragments, in the order they were added
    public List<Fragment> getFragments() {
        return new ArrayList<>(mAdded);
    }

    void enqueue(Runnable action) {
        if (mDestroyed) {
            throw new IllegalStateException("Activity has been destroyed");
        }
        mPending.add(action);
        if (!mPosted) {
            mPosted = true;
            mHandler.post(mExecCommit);
        }
    }

    boolean execPendingActions() {
        // A nested call quietly returns false here, while the support library throws
        // IllegalStateException when it is asked to run transactions while already running them.
        if (mExecuting || mDestroyed) return false;
        boolean didSomething = false;
        mExecuting = true;
        try {
            while (!mPending.isEmpty()) {
                ArrayList<Runnable> actions = new ArrayList<>(mPending);
                mPending.clear();
                for (Runnable action : actions) {
                    action.run();
                }
                didSomething = true;
            }
        } finally {
            mExecuting = false;
        }
        return didSomething;
    }

    void execute(FragmentTransaction t) {
        if (t.mAddToBackStack) {
            mBackStack.add(t);
            t.bumpBackStackNesting(1);
        }
        for (FragmentTransaction.Op op : t.mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    addFragment(f);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    op.removed = new ArrayList<>();
                    for (Fragment old : new ArrayList<>(mAdded)) {
                        if (old != f && old.mContainerId == f.mContainerId) {
                            op.removed.add(old);
                            if (t.mAddToBackStack) old.mBackStackNesting++;
                            removeFragment(old);
                        }
                    }
                    if (!mAdded.contains(f)) addFragment(f);
                    break;
                case FragmentTransaction.OP_REMOVE:
                    removeFragment(f);
                    break;
                case FragmentTransaction.OP_DETACH:
                    detachFragment(f);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    attachFragment(f);
                    break;
            }
        }
    }

    private boolean popBackStackState() {
        if (mBackStack.isEmpty()) return false;
        FragmentTransaction t = mBackStack.remove(mBackStack.size() - 1);
        t.bumpBackStackNesting(-1);
        for (int i = t.mOps.size() - 1; i >= 0; i--) {
            FragmentTransaction.Op op = t.mOps.get(i);
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    removeFragment(f);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    removeFragment(f);
                    if (op.removed != null) {
                        for (Fragment old : op.removed) addFragment(old);
                    }
                    break;
                case FragmentTransaction.OP_REMOVE:
                    addFragment(f);
                    break;
                case FragmentTransaction.OP_DETACH:
                    attachFragment(f);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    detachFragment(f);
                    break;
            }
        }
        return true;
    }

    private void addFragment(Fragment f) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        if (f.mFragmentManager != null && f.mFragmentManager != this) {
            throw new IllegalStateException("Fragment already active in another manager: " + f);
        }
        if (!mActive.contains(f)) mActive.add(f);
        f.mFragmentManager = this;
        f.mAdded = true;
        if (!f.mDetached) mAdded.add(f);
        moveToState(f);
        if (f.mHasMenu) invalidateMenu();
    }

    private void removeFragment(Fragment f) {
        mAdded.remove(f);
        f.mAdded = false;
        moveToState(f);
        if (f.mHasMenu) invalidateMenu();
    }

    private void detachFragment(Fragment f) {
        if (f.mDetached) return;
        f.mDetached = true;
        mAdded.remove(f);
        moveToState(f);
        if (f.mHasMenu) invalidateMenu();
    }

    private void attachFragment(Fragment f) {
        if (!f.mDetached) return;
        f.mDetached = false;
        if (f.mAdded && !mAdded.contains(f)) mAdded.add(f);
        moveToState(f);
        if (f.mHasMenu) invalidateMenu();
    }

    private void invalidateMenu() {
        if (mCurState >= CREATED && !mDestroyed) mHost.invalidateOptionsMenu();
    }

    // the host moved: every fragment follows it
    void moveToState(int newState) {
        mCurState = newState;
        for (Fragment f : new ArrayList<>(mActive)) {
            moveToState(f);
        }
    }

    /**
     * Pending actions are dropped without running, while the support library runs them before
     * taking fragments down to INITIALIZING.
     */
    void dispatchDestroy() {
        moveToState(INITIALIZING);
        mDestroyed = true;
        mPending.clear();
        mHandler.removeCallbacks(mExecCommit);
    }

    private int targetState(Fragment f) {
        if (f.mAdded && !f.mDetached) return mCurState;
        if (f.mAdded || f.mBackStackNesting > 0) return Math.min(mCurState, CREATED);
        return INITIALIZING;
    }

    private void moveToState(Fragment f) {
        int target = targetState(f);
        while (f.mState < target) {
            switch (f.mState) {
                case INITIALIZING:
                    f.mHost = mHost;
                    f.mParentFragment = mParent;
                    f.onAttach((Context) mHost);
                    // Saved state is never kept: onCreate, onCreateView, onViewCreated and
                    // onActivityCreated always get null. The support library passes the fragment's
                    // saved Bundle after the activity is recreated.
                    f.onCreate(null);
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveToState(CREATED);
                    break;
                case CREATED:
                    createView(f);
                    f.onActivityCreated(null);
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveToState(ACTIVITY_CREATED);
                    break;
                case ACTIVITY_CREATED:
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.execPendingActions();
                    f.onStart();
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveToState(STARTED);
                    break;
                case STARTED:
                    f.onResume();
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveToState(RESUMED);
                    break;
            }
            f.mState++;
        }
        while (f.mState > target) {
            switch (f.mState) {
                case RESUMED:
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveToState(STARTED);
                    f.onPause();
                    break;
                case STARTED:
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveToState(ACTIVITY_CREATED);
                    f.onStop();
                    break;
                case ACTIVITY_CREATED:
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveToState(CREATED);
                    f.onDestroyView();
                    if (f.mContainer != null && f.mView != null) f.mContainer.removeView(f.mView);
                    f.mView = null;
                    f.mContainer = null;
                    break;
                case CREATED:
                    if (f.mChildFragmentManager != null) f.mChildFragmentManager.dispatchDestroy();
                    f.mChildFragmentManager = null;
                    f.onDestroy();
                    f.onDetach();
                    f.mHost = null;
                    f.mParentFragment = null;
                    break;
            }
            f.mState--;
        }
        if (f.mState == INITIALIZING && target == INITIALIZING) {
            mActive.remove(f);
            f.mFragmentManager = null;
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = null;
        if (f.mContainerId != 0) {
            View found = mParent == null ? mHost.findViewById(f.mContainerId)
                    : mParent.mView != null ? mParent.mView.findViewById(f.mContainerId) : null;
            if (!(found instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId)
                        + " for fragment " + f);
            }
            container = (ViewGroup) found;
        }
        f.mContainer = container;
        f.mView = f.onCreateView(mHost.getLayoutInflater(), container, null);
        if (f.mView != null) {
            if (container != null) container.addView(f.mView);
            f.onViewCreated(f.mView, null);
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mHasMenu) {
                show = true;
                f.onCreateOptionsMenu(menu, inflater);
            }
            if (f.mChildFragmentManager != null) {
                show |= f.mChildFragmentManager.dispatchCreateOptionsMenu(menu, inflater);
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mHasMenu && f.onOptionsItemSelected(item)) return true;
            if (f.mChildFragmentManager != null && f.mChildFragmentManager.dispatchOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }
}
