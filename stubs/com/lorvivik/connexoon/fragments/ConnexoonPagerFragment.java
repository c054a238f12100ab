/* Stand-in for the shared base library's ConnexoonPagerFragment (a page of the home screen). */
package com.lorvivik.connexoon.fragments;

public class ConnexoonPagerFragment extends ConnexoonFragment {
}
