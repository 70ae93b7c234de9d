/*
 * Shows one page of the app introduction, chosen by a page index. newInstance stores the index in
 * the arguments Bundle, onCreate reads it back, and onCreateView uses it to pick the picture plus
 * a title and subtitle from string arrays. Only page 2 shows the start button. Tapping it saves
 * that the introduction has been seen, along with the current version code, then opens RootAty and
 * finishes the host activity.
 */
package com.smile.ssxcforstudent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.smile.ssxcforstudent.R;
import com.smile.ssxcforstudent.RootAty;
import com.smile.ssxcforstudent.utils.CustomUtil;
import com.smile.ssxcforstudent.utils.SharedPreferencesUtil;

/**
 * 介绍APP用的fragment
 */
public class WelcomeFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    private TextView mTitleView;
    private TextView mSubTitleView;
    private Button mStartBtn;
    private ImageView mImageView;
    private int mPosition;

    public WelcomeFragment() {
    }


    /**
     * The index goes into the arguments rather than only a field because the system recreates
     * fragments through the empty constructor and restores their arguments.
     */
    public static WelcomeFragment newInstance(int position) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mPosition keeps its default of 0, so the first page is shown.
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);
        mTitleView = (TextView)v.findViewById(R.id.title);
        mSubTitleView = (TextView)v.findViewById(R.id.subTitle);
        mStartBtn = (Button)v.findViewById(R.id.startBtn);
        mImageView = (ImageView)v.findViewById(R.id.imageView);

        // The button starts hidden and only case 2 reveals it. An index outside 0 to 2 matches no
        // case and leaves the layout's own image and text.
        mStartBtn.setVisibility(View.GONE);
        switch (mPosition) {
            case 0:
                mImageView.setImageResource(R.drawable.wel1);
                mTitleView.setText(getTitle(mPosition));
                mSubTitleView.setText(getSubTitle(mPosition));
                break;
            case 1:
                mImageView.setImageResource(R.drawable.wel2);
                mTitleView.setText(getTitle(mPosition));
                mSubTitleView.setText(getSubTitle(mPosition));
                break;
            case 2:
                mImageView.setImageResource(R.drawable.wel3);
                mTitleView.setText(getTitle(mPosition));
                mSubTitleView.setText(getSubTitle(mPosition));
                mStartBtn.setVisibility(View.VISIBLE);
                break;
        }

        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached on every page, but it can only fire on page 2, where
                // the button is visible.
                SharedPreferencesUtil.getInstance(getActivity().getApplicationContext()).save("firstInstall", false);
                SharedPreferencesUtil.getInstance(getActivity().getApplicationContext()).saveInt("versionCode", CustomUtil.getVersionCode(getActivity()));
                getActivity().startActivity(new Intent(getActivity(), RootAty.class));
                getActivity().finish();
            }
        });

        return v;
    }

    private String getTitle(int position) {
        String[] arrays = getResources().getStringArray(R.array.title_array);
        // The index is used directly, so a position at or past the array length throws
        // ArrayIndexOutOfBoundsException.
        return arrays[position];
    }

    private String getSubTitle(int position) {
        String[] arrays = getResources().getStringArray(R.array.subtitle_array);
        return arrays[position];
    }


}
