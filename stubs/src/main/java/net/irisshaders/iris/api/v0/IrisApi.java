// Stand-in for the Iris shader API (a host mod, not served): answers the "shader pack in use" flag the stand-in client sets.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    /** Set by the stand-in client (script word `shaders on|off`). */
    public volatile boolean shaderPackInUse;

    private IrisApi() {}

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return shaderPackInUse; }
}
