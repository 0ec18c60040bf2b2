package devil;

/**
 * Holds position, size, five item slots and its own Actor.
 */
class Player2 {
    Actor actor;
    short x, y, w, h;
    short[] items;
    short id;
    Stage stage;
    
    Player2() {
    	items = new short[5];
    	actor = new Actor();
    }
}
