package unnamed;

public final class Record {
   public String path;
   public ObjectList maps;
   public GroupEntry map;
   public int id;

   /**
    * The entry argument is not kept; only the child list is set up here.
    */
   public Record(RenderEntry mode) {
      this.maps = GameContext.audio.createObjectList();
   }
}
