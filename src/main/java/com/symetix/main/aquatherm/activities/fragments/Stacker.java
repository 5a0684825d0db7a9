package com.symetix.main.aquatherm.activities.fragments;

/**
 * The host that screens are pushed onto and popped from (DrawerLayoutFragment).
 */
public interface Stacker {
    void addFragmentToStack(StackableFragment fragment, String stackOpName, String navTitle);
    void meCurrent(StackableFragment fragment);
    void removeLastFragment();
}
