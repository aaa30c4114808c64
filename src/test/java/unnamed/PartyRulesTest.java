/*
 * Joins 小禾, saves to slot 0, then loads that slot twice from the title and checks each time that
 * the party has two members and exactly one follower sprite.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Rig.*;

import org.junit.Test;

/** The party and its followers across saving and loading. */
public class PartyRulesTest {

	@Test
	public void loadedPartyHasOneFollowerPerMember() throws Exception {
		newGame();
		talk("小禾");
		choose(0);
		settle();
		tab(5);
		key(FIRE); // 储存记录
		state(17);
		key(FIRE);
		talkThrough();
		// A second load would catch a follower added again on each load; hold(UP, 3) walks the
		// hero so that the follower list is used.
		for (int load = 0; load < 2; load++) {
			toTitle();
			key(DOWN); // 读取进度
			key(FIRE);
			state(17);
			key(FIRE);
			settle();
			assertEquals(2, GameMain.party.size());
			assertEquals(1, g.followers.size());
			assertSame(sprite("小禾"), g.followers.elementAt(0));
			hold(UP, 3);
		}
	}
}
