package com.norvino.ewitkey.ui.fragment;

/** The main screen's tab host (nav_host_fragment in activity_main), showing @xml/mobile_navigation. */
public class NavHostFragment extends androidx.navigation.fragment.NavHostFragment {
}
