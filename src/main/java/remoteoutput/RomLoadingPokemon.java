package remoteoutput;

/**
 * Flag marking a Pokemon that is currently being loaded from ROM data.
 */
public interface RomLoadingPokemon {
    boolean remoteoutput$isLoading();

    void remoteoutput$setLoading(boolean loading);
}
