/*
 * Fixes Listener's event type to selection events; both the list view and the info fragment
 * implement it.
 */
package com.ralrizo.android;

public interface CertificateSelectionChangedListener extends Listener<CertificateSelectionChangedEvt> {

}
