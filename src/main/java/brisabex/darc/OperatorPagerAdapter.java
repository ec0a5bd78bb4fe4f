/*
 * Adapter for a pager with a fixed page count that builds each page as a new OperatorFragment
 * whose argument Bundle carries its position plus the operator and drawable ids shared by every
 * page.
 */
package brisabex.darc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ui.OperatorFragment;

public class OperatorPagerAdapter extends FragmentPagerAdapter {
    private int operatorId;
    private int drawableId;
	private int count;

	/**
	 * The count is fixed here, so pages run from 0 to count - 1.
	 */
	OperatorPagerAdapter(FragmentManager fragmentManager, int count, int operatorId, int drawableId) {
		super(fragmentManager);

		this.count = count;
        this.operatorId = operatorId;
        this.drawableId = drawableId;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        arguments.putInt("operatorId", operatorId);
        arguments.putInt("drawableId", drawableId);
		Fragment fragment = OperatorFragment.newInstance();
		fragment.setArguments(arguments);

		return fragment;
	}
}
