/*
 * Shows the teams that have joined a game instance and lets the organizer start it. The host
 * pushes the current team list into refreshLog, which parses each entry into an id and name pair,
 * appends only unseen ids to mJoinedTeams, and refreshes the adapter backing the list view. The
 * same call decides whether the start button and the organizer hint appear. Pressing start asks
 * the game manager to start the instance; a failure opens a NetworkErrorDialog, and the pending
 * request is disposed when the view is torn down.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;

public class JoinedTeamsFragment extends Fragment {
    private static final String TAG = JoinedTeamsFragment.class.getSimpleName();

    /**
     * Ids already shown, used to skip teams that refreshLog has added before; kept in step with
     * mJoinedTeams by addLog.
     */
    private HashSet<Integer> mJoinedTeamIds = new HashSet<>(10);
    /**
     * Each pair is a team id and its display name, in the order teams were first seen.
     */
    private ArrayList<Pair<Integer, String>>  mJoinedTeams = new ArrayList<>(10);
    private TextView mTitleBarHint;
    private TextView mBtnStartGame;
    private Disposable mStartDisposable;

    public static JoinedTeamsFragment newInstance(int gameInstanceId, String gameCode) {
        JoinedTeamsFragment gameStatusFragment = new JoinedTeamsFragment();
        Bundle args = new Bundle();
        args.putInt("com.cynovik.treasurehunt.GAME_INSTANCE_ID", gameInstanceId);
        args.putString("com.cynovik.treasurehunt.GAME_CODE", gameCode);
        gameStatusFragment.setArguments(args);
        return gameStatusFragment;
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mJoinedTeams.size();
        }

        @Override
        public Object getItem(int i) {
            return mJoinedTeams.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the team id as the row id, which is what lets hasStableIds return true.
            return mJoinedTeams.get(i).first;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(requireContext()).inflate(R.layout.layout_wait_team_item, viewGroup, false);
            }
            TextView textView = (TextView) view;
            textView.setText(mJoinedTeams.get(i).second);
            // Picks one of six drawable levels from the team id, cycling through them: id 1 gives
            // level 0, id 6 gives level 5, id 7 wraps back to level 0.
            textView.getCompoundDrawables()[0].setLevel((mJoinedTeams.get(i).first - 1) % 6);

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wait_game_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Holds the game instance id and game code that newInstance stored.
        final Bundle data = getArguments();

        mTitleBarHint = view.findViewById(R.id.title_bar_hint);

        ListView joinedTeams = view.findViewById(R.id.joined_teams);
        joinedTeams.setAdapter(mAdapter);

        mBtnStartGame = view.findViewById(R.id.start_game_instance);
        mBtnStartGame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mTitleBarHint.setText(R.string.hint_starting_game);
                // Only a failure is acted on: the success value is ignored, and an error opens the
                // network error dialog.
                mStartDisposable = LfyMaster.getInstance().getGameManager().startGameInstance(data.getInt("com.cynovik.treasurehunt.GAME_INSTANCE_ID"))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> {
                            mBtnStartGame.setEnabled(false);
                            mBtnStartGame.setText(R.string.title_starting_game);
                        })
                        .subscribe(b -> {
                        }, e -> networkError());
            }
        });

        ((TextView) view.findViewById(R.id.invitation_code)).setText(
                HtmlCompat.fromHtml(getString(R.string.invitation_code_text, data.getString("com.cynovik.treasurehunt.GAME_CODE")), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops the result callbacks from touching this fragment's views after they are
        // destroyed.
        if (mStartDisposable != null) {
            mStartDisposable.dispose();
        }
    }

    private void addLog(final String s, Integer id) {
        mJoinedTeamIds.add(id);
        mJoinedTeams.add(new Pair(id, s));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Must be called after onViewCreated, since it writes to the title hint and start button;
     * first chooses the organizer view.
     */
    public void refreshLog(PListArray teams, boolean first) {
        final int teamCount = teams.size();
        // When the incoming count equals the number of known ids, parsing is skipped and only the
        // button state is refreshed.
        if (teamCount != mJoinedTeamIds.size()) {
            for (int i = 0; i < teamCount; i++) {
                PListDict event = (PListDict) teams.get(i);
                // Integer.decode also accepts hex and octal prefixes, so "12" gives 12 and "0x10"
                // gives 16; a non-numeric id throws NumberFormatException.
                Integer curTeamId = Integer.decode(event.getConfiguration("id").getValue());
                String curTeamName = event.getConfiguration("name").getValue();
                if (!mJoinedTeamIds.contains(curTeamId)) {
                    addLog(curTeamName, curTeamId);
                }
            }
        }
        enableStartButton(first);
    }

    private void enableStartButton(boolean enable) {
        mTitleBarHint.setText(enable ? R.string.title_bar_hint_organizer : R.string.title_bar_hint_player);
        // INVISIBLE hides the button but keeps its space in the layout.
        mBtnStartGame.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    private void networkError() {
        // The dialog is created with finishActivity true, so closing it ends the hosting activity;
        // commitAllowingStateLoss avoids an exception if the error arrives after state was saved.
        getFragmentManager().beginTransaction()
                .add(NetworkErrorDialog.newInstance(true)
                        .setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message), "error_dialog")
                .commitAllowingStateLoss();
    }
}
