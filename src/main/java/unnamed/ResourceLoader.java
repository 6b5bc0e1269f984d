package unnamed;

/**
 * Name-keyed resource access; findResource takes only part of a name.
 */
public interface ResourceLoader {
   RecordEntry loadResource(String resourceName);

   RecordEntry findResource(String nameSnippet);

   void unloadResource(String resourceName);
}
