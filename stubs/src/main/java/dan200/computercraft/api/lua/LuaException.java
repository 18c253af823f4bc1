// Stand-in for ComputerCraft's LuaException: an error a peripheral method raises in the calling Lua program.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
