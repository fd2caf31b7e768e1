/**
 * Hook for level data: return the payload (without the type byte) of level resource id, or null
 * to leave it out. MakePacks writes it as a type-15 entry.
 */
class Levels {
    static byte[] level(int id) {
        return null;
    }
}
