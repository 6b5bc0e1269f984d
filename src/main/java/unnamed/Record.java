package unnamed;

public final class Record {
   public String label;
   public ObjectList children;
   public GroupEntry owner;
   public int count;

   /**
    * The entry argument is not kept; only the child list is set up here.
    */
   public Record(RenderEntry entry) {
      this.children = GameContext.audio.createObjectList();
   }
}
