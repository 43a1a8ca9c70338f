// Stand-in for Minecraft's client Options: the gamma (brightness) option, starting at 0.5.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);

    public OptionInstance<Double> gamma() {
        return gamma;
    }
}
