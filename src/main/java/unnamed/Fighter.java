/*
 * Adds battle stats and buff counters to a Sprite, so one object both animates and holds the
 * numbers BattleScene changes. The hurt and die endings are handled in update, right after the
 * sprite has advanced its step. Because of this, BattleScene only needs to start action 5 or 6 and
 * read dead afterwards.
 */
package unnamed;

/**
 * A combatant in BattleScene, hero or enemy. Its sprite has 7 actions: 0 idle, 1 advance,
 * 2 return, 3 attack (with hit steps), 4 cast / victory, 5 hurt, 6 die.
 * <p>
 * A killing hit only starts action 6; the fighter is dead once that action has played out (an
 * item that kills a hero sets dead itself). A finished hurt action goes back to idle.
 */
public class Fighter extends Sprite {

	/** Hero: party role id; enemy: monster id. */
	public int id;
	public String name;
	public int level;
	public int hp, maxHp, mp, maxMp;
	public int attack, defense, magicAttack, magicDefense, critRate, speed;

	/** Enemy: percent chance to cast skillId instead of attacking. */
	public int skillChance, skillId;

	/** Filled by speed every tick; the fighter acts once it passes 300. */
	public int actionGauge;
	public boolean dead;
	/** Place in the formation; walks return here. */
	public int baseX, baseY;

	/** Buffs: turns left and the amount added to the stat. */
	public int critBuffTurns, critBuffAmount;
	public int defenseBuffTurns, defenseBuffAmount;
	public int magicDefenseBuffTurns, magicDefenseBuffAmount;
	public int magicAttackBuffTurns, magicAttackBuffAmount;

	/** Weapon animation name; BattleScene tests it but never sets it. */
	public String weapon;

	public void update() {
		// super.update advances the step and sets finished once a non-looping action has played
		// its last step. The checks below read that flag in the same tick.
		super.update();
		if (finished) {
			if (action == 5) {
				// setAction clears finished, so the fighter goes back to idle exactly once for
				// each hurt.
				setAction(0);
			} else if (action == 6) {
				// finished stays true until the next setAction, so dead is set again on every
				// later tick. Setting it again changes nothing.
				dead = true;
			}
		}
	}
}
