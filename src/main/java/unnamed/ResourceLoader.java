package unnamed;

/**
 * Name-keyed resource access; findResource takes only part of a name.
 */
public interface ResourceLoader {
   RecordEntry getRecord(String name);

   RecordEntry getOrCreateRecord(String name);

   void deleteRecord(String name);
}
