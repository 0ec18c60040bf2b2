package devil;

/**
 * The player's carried stats: level, door, HP, max HP, chosen element, five attack values, and
 * the Actor for the weapon swing.
 */
class Player2 {
    Actor actor;
    short level, doorId, hp, maxHp;
    short[] attacks;
    short element;
    Stage stage;
    
    Player2() {
    	attacks = new short[5];
    	actor = new Actor();
    }
}
