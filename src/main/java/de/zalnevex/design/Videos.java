/*
 * Two fixed lists of videos to choose from, one for normal display and one for charging. Each
 * entry bundles the resource ids of a name string, a preview drawable and a raw video.
 */
package de.zalnevex.design;

/** Die waehlbaren Videos der Design-Pakete: im Normalbetrieb und beim Laden. */
final class Videos {

    private Videos() {}

    /** Ein waehlbares Video: Name (String), Vorschaubild und Video (raw). */
    static final class Wahl {
        final int name;
        final int vorschau;
        final int video;

        Wahl(int name, int vorschau, int video) {
            this.name = name; this.vorschau = vorschau; this.video = video;
        }
    }

    static final Wahl[] NORMAL = {
            new Wahl(R.string.vid_original, R.drawable.vid_normal_original, R.raw.zalnevex),
            new Wahl(R.string.vid_energie, R.drawable.vid_normal_energie, R.raw.zalnevex_energie),
            new Wahl(R.string.vid_funkenflug, R.drawable.vid_normal_funkenflug, R.raw.zalnevex_funkenflug)};

    /**
     * Like NORMAL, this list starts with the original entry, which shares the same name string but
     * has its own preview and video.
     */
    static final Wahl[] LADEN = {
            new Wahl(R.string.vid_original, R.drawable.vid_laden_original, R.raw.zalnevex_laden),
            new Wahl(R.string.vid_blitzstrom, R.drawable.vid_laden_blitzstrom, R.raw.zalnevex_laden_blitzstrom),
            new Wahl(R.string.vid_energiekern, R.drawable.vid_laden_energiekern, R.raw.zalnevex_laden_energiekern)};
}
