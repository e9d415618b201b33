package project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.meldetec.rutando.tecnogetafe.R;

import alerts.AlertManager;
import app.guide3.GuideFragment;
import app.guide3.GuideListAdapter;

/**
 * The root screen: the project's packages, the selected package's trails with the catalogue's
 * "list" links after them, and the "main" links gallery.
 */
public class ProjectFragment extends GuideFragment {

    public static ProjectFragment create() {
        return new ProjectFragment();
    }

    @Override
    protected String getFragmentName() {
        return "ProjectFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setupViews(inflater.inflate(R.layout.fragment_jgview_02_project, container, false), getNavItem());
    }

    /**
     * Help opens at the trails' page while this screen shows.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Set after super.onStart, so this screen's help page is the one in effect.
        mapController.setHelpPage(1);
    }

    @Override
    protected void setupPackageItems(View view) {
        guideList = view.findViewById(R.id.guideList);
        guideList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Without a current package the adapter gets no trails, but the catalogue's "list" links
        // are still passed.
        GuideListAdapter adapter = new GuideListAdapter(currentItem != null ? currentItem.getItems() : null,
                AlertManager.getInstance().getLinks().getList("list"));
        adapter.setListener(guideListener);
        guideList.setAdapter(adapter);
        // Registered once the list and adapter exist, so alert changes that arrive reach a built
        // list.
        AlertManager.getInstance().addListener(alertListener);
    }
}
