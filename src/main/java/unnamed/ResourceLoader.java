package unnamed;

/**
 * Name-keyed record access; getOrCreateRecord makes the record when none exists.
 */
public interface ResourceLoader {
   RecordEntry getRecord(String name);

   RecordEntry getOrCreateRecord(String name);

   void deleteRecord(String name);
}
