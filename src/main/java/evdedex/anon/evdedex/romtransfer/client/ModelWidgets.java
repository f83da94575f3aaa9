/*
 * Builds a ModelWidget by trying the ten-argument constructor directly and, after that fails once
 * with NoSuchMethodError, by finding an eleven-argument public constructor through reflection.
 * directFailed makes later calls skip the direct attempt, and withLight caches the constructor
 * that was found. Both fields are volatile so every thread sees these results. It returns null
 * when neither route works, so callers must handle null.
 */
package evdedex.anon.evdedex.romtransfer.client;

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;

import java.lang.reflect.Constructor;

final class ModelWidgets {
    private static volatile Constructor<?> withLight;
    private static volatile boolean directFailed;

    private ModelWidgets() {}

    static ModelWidget create(
            int x, int y, int width, int height, RenderablePokemon pokemon, float scale, float rotationY, double offsetY) {
        if (!directFailed) {
            try {
                // Ten-argument constructor; when it is missing, the eleven-argument one
                // is looked up by reflection below.
                return new ModelWidget(x, y, width, height, pokemon, scale, rotationY, offsetY, false, false);
            } catch (NoSuchMethodError newerCobblemon) {
                directFailed = true;
            }
        }
        try {
            Constructor<?> constructor = withLight;
            if (constructor == null) {
                for (Constructor<?> candidate : ModelWidget.class.getConstructors()) {
                    Class<?>[] types = candidate.getParameterTypes();
                    // A constructor matches when it has 11 parameters, with RenderablePokemon
                    // fifth and int last; the first match wins.
                    if (types.length == 11
                            && types[10] == int.class
                            && types[4] == RenderablePokemon.class) {
                        constructor = candidate;
                        break;
                    }
                }
                // When nothing matches, nothing is cached, so the scan runs again on every call.
                if (constructor == null) return null;
                withLight = constructor;
            }
            // The reflective call passes the same ten values as the direct call, followed by 13
            // for the final int parameter.
            return (ModelWidget) constructor.newInstance(
                    x, y, width, height, pokemon, scale, rotationY, offsetY, false, false, 13);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }
}
