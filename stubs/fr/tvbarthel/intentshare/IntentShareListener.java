package fr.tvbarthel.intentshare;

/**
 * Stand-in for the IntentShare library's listener (no registry here serves that library):
 * hears which app the user shared with, or that nothing was shared.
 */
public interface IntentShareListener {

    void onCompleted(String packageName);

    void onCanceled();
}
