/*
 * Same card screen as CardFragment, bound onto the fragment_jgview_05_card_2 layout under its own
 * fragment name; loading, buttons and the map all come from the inherited bindView.
 */
package app.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.tecnogetafe.R;

public class CardTwoFragment extends CardFragment {

    public static CardTwoFragment newInstance2() {
        return new CardTwoFragment();
    }

    @Override
    protected String getFragmentName() {
        return "Card2Fragment";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return bindView(inflater.inflate(R.layout.fragment_jgview_05_card_2, container, false),
                getNavItem());
    }

}
