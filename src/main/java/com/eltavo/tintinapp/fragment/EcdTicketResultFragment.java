/*
 * Shows the barcode layout and nothing else; it loads no data and wires no views, so any content
 * comes from the layout resource alone.
 */
package com.eltavo.tintinapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltavo.tintinapp.R;

public class EcdTicketResultFragment extends BaseFragment {
    
    public EcdTicketResultFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_ecdticker_barcode, container, false);
        return rootView;
    }
}
