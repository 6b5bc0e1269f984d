package unnamed;

public final class Record {
   public String path;
   public ObjectList maps;
   public GroupEntry map;
   public int id;

   /**
    * The mode argument is not kept; only the map list is set up here.
    */
   public Record(RenderEntry mode) {
      this.maps = GameContext.platform.createObjectList();
   }
}
