package unnamed;

/**
 * Interface for providing classes and initialization.
 */
public interface ClassProvider 
{
    /**
     * Looks up classes by name. initialize is a separate step.
     */
    Class findClass(String name);
    void initialize();
}
