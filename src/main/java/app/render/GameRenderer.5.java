package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import audio.SoundPlayer;

// Renderer for the match screen; step() moves the active seat through the states of a turn:
// dealing, flower replacement, drawing, claims and the end of a round.
public final class GameRenderer implements GLSurfaceView.Renderer {

    public int mMode = 0;

    public MahjongAi       mGame             = new MahjongAi();

    public Piece[]        mPlayers           = new Piece[4];

    public Layout          mMover            = new Layout();
    public int[]           mRecentIds        = new int[110];

    public int             mDiceA            = 0;
    public int             mDiceB            = 0;
    public int             mDiceC            = 0;

    public int             mPlayerStage;
    public int             mDrawnTile;
    public int             mStartIdx;
    public int             mFireIndex;
    public int             mSeatIdx          = 0;
    /**
     * mSeatIdx is copied from MahjongAi.mActiveSeat, which wraps at mGame.mPlayerCount. That count
     * therefore cannot exceed the four entries of mPlayers.
     */
    public int             mPlayerCount      = 4;

    public PartyGame        mParty;
    // ===== Static singletons (process-wide) =======================================
    public static SoundPlayer    sfxPlayer  = new SoundPlayer();

    public static MessageWindow   mAlertSmall2 = new MessageWindow();


    // ===== State =================================================================

    public ProgressDialog progressDialog;
    public Layer[]        mBgImg;
    public byte[]         mTmpBytes        = new byte[1];
    public byte[]         mTmpBytes2       = new byte[1];
    // Renderer flags
    public boolean       mShowEndOverlay  = true;
    public boolean       mShowUnused2     = true;

    public int[]    mTL;
    public int[]    mOrder;
    public int[]    mOffsets;
    public int[]    mSlots;
    public int[][]  mGrid;
    public int mAnimFrame4;
    public int mAnimX;
    public int mAnimXPrev;
    public int mUnused9cb;
    public int mHistoryPos;


    // ===== Step driver ===========================================================


    public final void step() {
        // player, save and state are taken from the seat that is active when step() begins. Cases
        // that change mSeatIdx still act on these references until the next call.
        Layout      mov     = mMover;
        Piece  player  = mPlayers[mSeatIdx];
        SaveState       save    = player.bitShiftTable;
        CipherState    state   = player.cipher;

        // Only the first flagged seat is served per step.
        for (int s = 0; s < mPlayerCount; s++) {
            // Clearing the 0x00020000 bit stops a seat being served twice. Other flagged seats
            // wait for later steps, and nothing happens while the alert window lacks 0x1000000.
            SaveState sto = mPlayers[s].bitShiftTable;
            if ((sto.mCached2C & 0x00020000) != 0 && (mAlertSmall2.flags & 0x1000000) != 0) {
                sto.mMenu.flag = randomBelow(2) + 1;
                mPlayers[s].bitShiftTable.mCached2C &= ~0x00020000;
                break;
            }
        }

        switch (player.mState) {
            case 0:
                player.mState = 10;
                break;

            case 10:
                if (!updateFiring()) break;
                player.mState = 20;
                break;

            case 20: {
                int n = MahjongAi.mPendingCount;
                boolean live;
                // Dealing stops after mGame.mPlayerCount * 4 deals of four tiles, which gives each
                // seat 16 tiles. With four seats that is 16 deals and 64 tiles.
                if (n >= mGame.mPlayerCount * 4) {
                    for (int s = 0; s < mGame.mPlayerCount; s++) MahjongAi.mPlayers[s].flagCluster &= ~0x04000000;
                    live = false;
                } else {
                    int picked;
                    if (mGame.mPlayerCount == 2) {
                        // Seats are taken in rotation from mFireLoc. With four seats, mFireLoc 2
                        // and n 5 give (2 + 5) & 3 = 3; two seats alternate through & 1.
                        picked = ((MahjongAi.mFireLoc + n) & 1);
                        MahjongAi.mActiveSeat = picked;
                    } else {
                        picked = ((MahjongAi.mFireLoc + n) & 3);
                        MahjongAi.mActiveSeat = picked;
                    }
                    MahjongAi.mPlayers[picked].flagCluster |= 0x04000000;
                    MahjongAi.mPendingCount = n + 1;
                    // Deal 4 tiles from the front of the wall.
                    for (int di = 0; di < 4; di++) {
                        CipherState hp = MahjongAi.mPlayers[picked];
                        hp.tiles[hp.count++] = MahjongAi.mTiles[MahjongAi.mDiceLoc++];
                        MahjongAi.mCards--;
                        MahjongAi.mState[MahjongAi.mCursor++] &= ~0x01;       // consume
                        // The wall position wraps at 144, while mDiceLoc keeps counting up.
                        if (MahjongAi.mCursor >= 144) MahjongAi.mCursor -= 144;
                    }
                    live = true;
                }
                // Once dealing is done and the captured seat's 0x04000000 bit is clear, every seat
                // moves to 21 together.
                if (!live && (state.flagCluster & 0x04000000) == 0) {
                    mSeatIdx = MahjongAi.mActiveSeat;
                    for (int s = 0; s < mPlayerCount; s++) mPlayers[s].mState = 21;
                    break;
                }
                // Fewer than 12 tiles: go back for another deal.
                if (state.count < 12) { player.mState = 10; }
                mSeatIdx = MahjongAi.mActiveSeat;
                break;
            }


            case 21:                                    // hand off to next seat
                mSeatIdx = (MahjongAi.mActiveSeat =
                        (MahjongAi.mActiveSeat + 1) % mGame.mPlayerCount);
                player.mState = 22;
                break;

            case 22: {                                  // wait + next step decision
                // A return leaves every state untouched, so this check reruns on the next step
                // until all seats have reached 22.
                for (int s = 0; s < mPlayerCount; s++) {
                    if (mPlayers[s].mState < 22) return;
                }

                // Without 0x00800000 on the captured seat, only the active seat advances and the
                // step returns. The check then repeats for the next seat on the following step.
                if ((state.flagCluster & 0x00800000) == 0) {
                    mSeatIdx = (MahjongAi.mActiveSeat =
                            (MahjongAi.mActiveSeat + 1) % mGame.mPlayerCount);
                    return;
                }
                mSeatIdx = MahjongAi.mActiveSeat;
                int dealer = MahjongAi.mFireLoc;
                // The dealer at mFireLoc takes one extra tile from the front and gets the same
                // 0x000c8000 bits that a normal draw sets. After a 16-tile deal it holds 17.
                if (mSeatIdx == dealer) {
                    MahjongAi.mPlayers[dealer].flagCluster |= 0x000c8000;
                    for (int s = 0; s < mGame.mPlayerCount; s++)
                        MahjongAi.mPlayers[s].flagCluster &= ~0x04000000;
                    for (int i = 0; i < 1; i++) {
                        CipherState hp = MahjongAi.mPlayers[MahjongAi.mFireLoc];
                        hp.tiles[hp.count++] = MahjongAi.mTiles[MahjongAi.mDiceLoc++];
                        MahjongAi.mCards--;
                        MahjongAi.mState[MahjongAi.mCursor++] &= ~0x01;       // consume
                        if (MahjongAi.mCursor >= 144) MahjongAi.mCursor -= 144;
                    }
                }
                for (int s = 0; s < mPlayerCount; s++) mPlayers[s].mState = 23;
                break;
            }

            case 23: {                                  // replace flowers
                // The effect plays on every pass, including each repeat while flowers remain.
                sfxPlayer.playEffect(6);

                CipherState hp = MahjongAi.mPlayers[MahjongAi.mActiveSeat];
                for (int i = 0; i < hp.count; i++) {
                    byte t = hp.tiles[i];
                    if (t >= 41 && t <= 48) {
                        // Each flower lowers its kind's count in mTilesCounts and moves into hand.
                        // handSize therefore counts the seat's flowers, which the eight- and
                        // seven-flower checks rely on.
                        MahjongAi.mTilesCounts[t]--;
                        hp.hand[hp.handSize++] = t;
                        // The replacement tile is read at mDiceLoc, like a front draw; only the
                        // wall state bit is cleared at the back offset. If the replacement is
                        // itself a flower it stays in tiles, and the check below keeps the seat in
                        // 23 for another pass.
                        hp.tiles[i]   = MahjongAi.mTiles[MahjongAi.mDiceLoc++];
                        MahjongAi.mCards--;
                        // Replacement comes from the back of the wall.
                        int pos = MahjongAi.mWallOffset;
                        // The back of the wall is walked in pairs. An odd offset is consumed and
                        // the offset drops by 3; an even offset is consumed and the offset rises
                        // by 1. From 143 the order is 143, 140, 141, 138, 139. Going below zero
                        // wraps by adding 144, so offset 1 moves to 142.
                        if ((pos & 1) != 0) {
                            MahjongAi.mState[pos] &= ~0x01;
                            pos -= 3;
                            MahjongAi.mWallOffset = pos;
                            if (pos < 0) MahjongAi.mWallOffset = pos + 144;
                        } else {
                            MahjongAi.mWallOffset = pos + 1;
                            MahjongAi.mState[pos] &= ~0x01;
                        }
                    }
                    // Sorting runs once per tile examined, not only after a replacement.
                    MahjongAi.sortBytes(hp.handSize, hp.hand);
                }

                // If a flower is still in the hand we stay at 23 and replace again.
                boolean redraw = false;
                for (int j = 0; j < hp.count; j++) {
                    int tt = hp.tiles[j];
                    if (tt >= 41 && tt <= 48) {
                        redraw = true;
                        break;
                    }
                }
                if (redraw) break;

                mSeatIdx = (MahjongAi.mActiveSeat =
                        (MahjongAi.mActiveSeat + 1) % mGame.mPlayerCount);
                player.mState = 24;
                break;
            }

            case 24: {
                // Like the check in 22, this waits until every seat has reached 24.
                for (int s = 0; s < mPlayerCount; s++) {
                    if (mPlayers[s].mState < 24) return;
                }

                mGame.sortHands(-2);

                if ((state.flagCluster & 0x00800000) != 0) {
                    sfxPlayer.playMusic(1, true, false);
                    player.mState = 25;
                    break;
                }
                mGame.computeMove(mov, -1, 0);
                int mahjongMon = save.wallBitmap;
                player.mState = 30;
                break;
            }

            case 25: {
                // The seat stays in 25 until the captured seat holds the 0x000c8000 bits, which
                // the dealer receives when dealing ends.
                if ((state.flagCluster & 0x000c8000) == 0) {
                    break;
                }
                byte[] kinds = new byte[20];
                int[] counts = new int[20];
                int[] extra = new int[20];
                boolean goesOn = true;
                // With rule 3, nine or more distinct terminals and honours in one hand end the round.
                if (mGame.mRules[3].enabled) {
                    for (int s2 = 0; s2 < mGame.mPlayerCount; s2++) {
                        CipherState hp = MahjongAi.mPlayers[s2];
                        int uniq = MahjongAi.countDistinct(hp.tiles, hp.count, kinds, counts);
                        int single = 0;
                        for (int i = 0; i < uniq; i++) {
                            byte t = kinds[i];
                            // The list covers 13 kinds, and only distinct kinds are counted, so a
                            // pair counts once. Rule 3 stops at the first seat that qualifies, and
                            // the round ends with outcome 1, the same outcome as an empty wall.
                            if (t == 1 || t == 9 || t == 11 || t == 19 || t == 21 || t == 29 ||
                                    (t >= 31 && t <= 37)) single++;
                        }
                        if (single >= 9) {
                            MahjongAi.mRoundOutcome = 1;
                            MahjongAi.mRoundEnded = 1;
                            goesOn = false;
                            break;
                        }
                    }
                }
                if (goesOn) {
                    settle:
                    {
                        // Eight flowers win outright.
                        for (int s3 = 0; s3 < mGame.mPlayerCount; s3++) {
                            CipherState hp = MahjongAi.mPlayers[s3];
                            if (hp.handSize == 8) {
                                hp.mResultScore = 5;
                                // mResultFrom 4 stands for all other seats. A claim carrying it
                                // marks every other seat with 0x02000000 instead of a single
                                // giver.
                                hp.mResultFrom  = 4;
                                hp.flagCluster |= 0x00002041;
                                // A flower win leaves the block early, so evaluateAll and the
                                // option scans are skipped.
                                break settle;
                            }
                        }
                        // Seven flowers win against the seat holding the last one.
                        for (int s = 0; s < mGame.mPlayerCount; s++) {
                            if (MahjongAi.mPlayers[s].handSize == 7) {
                                for (int t = 0; t < mGame.mPlayerCount; t++) {
                                    CipherState[] hands = MahjongAi.mPlayers;
                                    if (hands[t].handSize == 1) {
                                        CipherState hp = hands[s];
                                        hp.mResultScore = 4;
                                        // The seat holding one flower is recorded as the giver. A
                                        // kind-4 claim later copies that seat's hand[0] as the
                                        // eighth tile.
                                        hp.mResultFrom  = t;
                                        hp.flagCluster |= 0x00002041;
                                        break settle;
                                    }
                                }
                            }
                        }
                        mGame.evaluateAll();
                        for (int s4 = 0; s4 < mGame.mPlayerCount; s4++) {
                            CipherState[] hands = MahjongAi.mPlayers;
                            CipherState hp = hands[s4];
                            int groups = MahjongAi.analyzeHand(hp.tiles, hp.count, kinds, counts, extra);
                            MahjongAi.clearOptions(s4);
                            // Only seats with 0x00800000 get option and win scans, but
                            // clearOptions and finishScan run for every seat.
                            if ((hands[s4].flagCluster & 0x00800000) != 0) {
                                MahjongAi.scanOptions(s4, 0, 0);
                                MahjongAi.scanWins(s4, 0, kinds, counts, groups);
                            }
                        }
                        for (int s4 = 0; s4 < mGame.mPlayerCount; s4++) {
                            mGame.finishScan(s4);
                        }
                    }
                }
                if (goesOn) {
                    mGame.computeMove(mov, -1, 0);
                    int scroll = save.wallBitmap;
                    player.mState = 30;
                    break;
                }
                setState(1);
                player.mState = 200;
                break;
            }

            case 30: {
                int cmd = mov.command;
                if (cmd == 13) {
                    // cursor points at the last tile in the hand; with an empty hand it becomes
                    // -1.
                    state.cursor = state.count - 1;
                    if (mov.flags == 64) {
                        // An empty wall ends the round here, before any rows are drawn.
                        if (MahjongAi.mCards <= 0) {
                            setState(1);
                            player.mState = 200;
                            return;
                        }
                        drawPlayerRows();
                        player.mState = 40;
                    } else {
                        layoutMenu(player);
                        player.mState = 45;
                    }
                } else if (mov.flags == 64) {
                    player.mState = 40;
                } else {
                    if (cmd == 1) {
                        mGame.prepareDraw();
                        CipherState[] hands = MahjongAi.mPlayers;
                        CipherState hp = hands[MahjongAi.mActiveSeat];
                        // With an empty wall the round ends with outcome 1 and moves to 200
                        // instead of drawing.
                        int left = MahjongAi.mCards;
                        boolean drawn;
                        if (left <= 0) {
                            MahjongAi.mRoundOutcome = 1;
                            MahjongAi.mRoundEnded = 1;
                            drawn = false;
                        } else {
                            // Draw from the front of the wall.
                            byte tile = MahjongAi.mTiles[MahjongAi.mDiceLoc++];
                            MahjongAi.mCards = left - 1;
                            MahjongAi.mState[MahjongAi.mCursor++] &= ~0x01;
                            if (MahjongAi.mCursor >= 144) MahjongAi.mCursor -= 144;
                            hp.tiles[hp.count++] = tile;
                            MahjongAi.refreshWall();
                            int flags = hp.flagCluster | 0x000c8000;
                            hp.flagCluster = flags;
                            // A seat already carrying 0x00200000 records every drawn tile as
                            // lastDrawn and gets 0x00004000.
                            if ((flags & 0x00200000) != 0) {
                                hp.flagCluster = flags | 0x00004000;
                                hp.lastDrawn = tile;
                            }
                            mGame.evaluateAll();
                            // A flower draw skips the win scan, sets 0x00004000, clears 0x00100000
                            // and records the tile. finishScan still runs afterwards.
                            if (tile >= 41 && tile <= 48) {
                                hp.flagCluster = (hp.flagCluster | 0x00004000) & ~0x00100000;
                                hp.lastDrawn = tile;
                            } else {
                                MahjongAi.scanOptions(MahjongAi.mActiveSeat, 0, 0);
                                byte[] scanTiles = MahjongAi.mScanTiles;
                                int[] scanCounts = MahjongAi.mScanCounts;
                                int[] scanExtra = MahjongAi.mScanExtra;
                                CipherState cur = hands[MahjongAi.mActiveSeat];
                                int groups = MahjongAi.analyzeHand(cur.tiles, cur.count, scanTiles, scanCounts, scanExtra);
                                MahjongAi.clearOptions(MahjongAi.mActiveSeat);
                                MahjongAi.scanWins(MahjongAi.mActiveSeat, 0, scanTiles, scanCounts, groups);
                            }
                            mGame.finishScan(MahjongAi.mActiveSeat);
                            drawn = true;
                        }
                        if (!drawn) {
                            setState(1);
                            player.mState = 200;
                            return;
                        }
                    } else if (cmd == 2) {
                        mGame.prepareDraw();
                        CipherState[] hands = MahjongAi.mPlayers;
                        CipherState hp = hands[MahjongAi.mActiveSeat];
                        int left = MahjongAi.mCards;
                        boolean drawn;
                        if (left <= 0) {
                            MahjongAi.mRoundOutcome = 1;
                            MahjongAi.mRoundEnded = 1;
                            drawn = false;
                        } else {
                            // Draw from the back of the wall.
                            byte tile = MahjongAi.mTiles[MahjongAi.mDiceLoc++];
                            MahjongAi.mCards = left - 1;
                            int pos = MahjongAi.mWallOffset;
                            // This is the same back-of-wall walk as flower replacement: odd
                            // offsets step back 3 and wrap at zero, even offsets step forward 1.
                            // The tile still comes from mTiles at mDiceLoc; only the state mark
                            // uses mWallOffset.
                            if ((pos & 1) != 0) {
                                MahjongAi.mState[pos] &= ~0x01;
                                int next = pos - 3;
                                MahjongAi.mWallOffset = next;
                                if (next < 0) {
                                    MahjongAi.mWallOffset = next + 144;
                                }
                            } else {
                                MahjongAi.mWallOffset = pos + 1;
                                MahjongAi.mState[pos] &= ~0x01;
                            }
                            hp.tiles[hp.count++] = tile;
                            MahjongAi.refreshWall();
                            int flags = hp.flagCluster | 0x000c8000;
                            hp.flagCluster = flags;
                            if ((flags & 0x00200000) != 0) {
                                hp.flagCluster = flags | 0x00004000;
                                hp.lastDrawn = tile;
                            }
                            mGame.evaluateAll();
                            if (tile >= 41 && tile <= 48) {
                                hp.flagCluster = (hp.flagCluster | 0x00004000) & ~0x00100000;
                                hp.lastDrawn = tile;
                            } else {
                                // Under rule set 3 the option scan is skipped on back-wall draws,
                                // but the win scan still runs.
                                if (MahjongAi.mRuleSet != 3) {
                                    MahjongAi.scanOptions(MahjongAi.mActiveSeat, 0, 1);
                                }
                                byte[] scanTiles = MahjongAi.mScanTiles;
                                int[] scanCounts = MahjongAi.mScanCounts;
                                int[] scanExtra = MahjongAi.mScanExtra;
                                CipherState cur = hands[MahjongAi.mActiveSeat];
                                int groups = MahjongAi.analyzeHand(cur.tiles, cur.count, scanTiles, scanCounts, scanExtra);
                                MahjongAi.clearOptions(MahjongAi.mActiveSeat);
                                MahjongAi.scanWins(MahjongAi.mActiveSeat, 0, scanTiles, scanCounts, groups);
                            }
                            mGame.finishScan(MahjongAi.mActiveSeat);
                            drawn = true;
                        }
                        if (!drawn) {
                            setState(1);
                            player.mState = 200;
                            return;
                        }
                    } else if (cmd == 3) {
                        int mask = mov.right;
                        boolean claimed = false;
                        boolean reserveTaken = false;
                        int from = 0;
                        for (int seat = 0; seat < mGame.mPlayerCount; seat++) {
                            CipherState[] hands = MahjongAi.mPlayers;
                            CipherState hp = hands[seat];
                            int flags = hp.flagCluster;
                            // mov.right holds one bit per seat. A seat claims only when its bit is
                            // set and its own flagCluster has bit 1.
                            if ((flags & 1) != 0 && (1 << seat & mask) != 0) {
                                hp.flagCluster = flags | 0x01000000;
                                int src = hp.mResultFrom;
                                if (src == 4) {
                                    for (int o = 0; o < mGame.mPlayerCount; o++) {
                                        if (o != seat) {
                                            MahjongAi.mPlayers[o].flagCluster |= 0x02000000;
                                        }
                                    }
                                } else {
                                    hands[src].flagCluster |= 0x02000000;
                                    // from changes only on claims against a single seat. After a
                                    // claim with source 4 it keeps its earlier value, which is 0
                                    // at the start of the pass.
                                    from = src;
                                }
                                int kind = hp.mResultScore;
                                if (kind == 0) {
                                    hp.flagCluster |= 0x00040000;
                                    if (hp.mResultFrom != 4) {
                                        byte tile;
                                        if (reserveTaken) {
                                            // The first kind-0 claimant takes
                                            // mReserve[--mReserveCount]. Later claimants in the
                                            // same pass read mReserve[mReserveCount], which is the
                                            // slot just taken, so they all receive the same tile.
                                            // For example, with mReserveCount 10 the first reads
                                            // index 9 and leaves the count at 9, and the next
                                            // reads index 9 again.
                                            tile = MahjongAi.mReserve[MahjongAi.mReserveCount];
                                        } else {
                                            tile = MahjongAi.mReserve[--MahjongAi.mReserveCount];
                                            reserveTaken = true;
                                        }
                                        hp.tiles[hp.count++] = tile;
                                    }
                                } else if (kind == 1) {
                                    hp.flagCluster |= 0x00040000;
                                    // Take the last discard of the seat claimed from.
                                    CipherState giver = MahjongAi.mPlayers[from];
                                    // This reads the last discard of from. When that seat has no
                                    // discards the index is -1 and the access throws.
                                    hp.tiles[hp.count++] = giver.discards[giver.discardCount - 1];
                                } else if (kind == 2) {
                                    hp.flagCluster |= 0x00040000;
                                } else if (kind == 3) {
                                    hp.flagCluster &= ~0x00040000;
                                    // Kind 3 empties the concealed tiles and removes only the
                                    // first meld of kind 2 or more. When no such meld exists,
                                    // meldCount is unchanged.
                                    hp.count = 0;
                                    // Drop the first meld of kind 2 or more.
                                    for (int m = 0; m < hp.meldCount; m++) {
                                        if (hp.meldKinds[m] >= 2) {
                                            for (int n = m + 1; n < hp.meldCount; n++) {
                                                hp.meldTiles[n - 1] = hp.meldTiles[n];
                                                hp.meldKinds[n - 1] = hp.meldKinds[n];
                                            }
                                            hp.meldCount--;
                                            break;
                                        }
                                    }
                                } else if (kind == 4) {
                                    hp.flagCluster |= 0x00040000;
                                    // Seven of the claimer's flowers plus the giver's single
                                    // flower make an eight-tile hand, and all melds are dropped.
                                    for (int i = 0; i < 7; i++) {
                                        hp.tiles[i] = hp.hand[i];
                                    }
                                    hp.tiles[7] = MahjongAi.mPlayers[from].hand[0];
                                    hp.count = 8;
                                    hp.meldCount = 0;
                                } else if (kind == 5) {
                                    hp.flagCluster &= ~0x00040000;
                                    for (int i = 0; i < 8; i++) {
                                        hp.tiles[i] = hp.hand[i];
                                    }
                                    hp.count = 8;
                                    hp.meldCount = 0;
                                }
                                claimed = true;
                            }
                        }
                        if (claimed) {
                            mGame.applyClaims();
                            // The lowest-numbered seat with 0x01000000 becomes the active seat,
                            // even when several seats claimed.
                            for (int s = 0; s < mPlayerCount; s++) {
                                if ((mPlayers[s].cipher.flagCluster & 0x01000000) != 0) {
                                    mSeatIdx = s;
                                    break;
                                }
                            }
                            int seat = mSeatIdx;
                            Piece claimer = mPlayers[seat];
                            CipherState hand = claimer.cipher;
                            // Seat 0 gets bubbles 11 and 8, other seats get 5 and 4. The tile
                            // animation plays only for claims against a single seat.
                            if (seat == 0) {
                                int src = hand.mResultFrom;
                                if (src == 4) {
                                    showBubble(randomBelow(3) + 1, 11);
                                } else {
                                    showBubble(src, 8);
                                    startMove(claimer, hand.lastTile, 50);
                                }
                            } else if (hand.mResultFrom == 4) {
                                showBubble(seat, 5);
                            } else {
                                showBubble(seat, 4);
                                startMove(claimer, hand.lastTile, 50);
                            }
                            setState(0);
                            addPlayerHighlight(mSeatIdx, 5);
                            // claimer, not player, goes to 200, because mSeatIdx may now point at
                            // a different seat.
                            claimer.mState = 200;
                            return;
                        }
                    } else {
                        if (cmd == 5) {
                            int mask = mov.right;
                            for (int s = 0; s < mGame.mPlayerCount
                                    && (MahjongAi.mPlayers[s].flagCluster & 0x00200000) == 0; s++) {}
                            CipherState hp = MahjongAi.mPlayers[MahjongAi.mActiveSeat];
                            boolean done = mGame.tryDiscard(mask);
                            if (done) {
                                int flags = hp.flagCluster;
                                // 0x00200000 is set only after a successful discard while
                                // 0x00100000 is present, and only when rule 9 or 10 is on.
                                if ((0x00100000 & flags) != 0 && (flags & 0x00200000) == 0) {
                                    boolean rule9 = mGame.mRules[9].enabled;
                                    if (rule9 || mGame.mRules[10].enabled) {
                                        hp.flagCluster = 0x00200000 | flags;
                                        if (rule9 && MahjongAi.mReserveCount <= 9) {
                                            int total = 0;
                                            for (int s = 0; s < mGame.mPlayerCount; s++) {
                                                CipherState other = MahjongAi.mPlayers[s];
                                                total += other.discardCount + other.claimedCount + other.kongCount;
                                            }
                                            // The bonus needs rule 9, at most nine reserve tiles,
                                            // and no discard, claim or kong at any seat. With four
                                            // seats, a reserve of five or fewer raises bonusLevel
                                            // from 1 to 2.
                                            if (total == 0) {
                                                hp.bonusLevel = 1;
                                                if (MahjongAi.mReserveCount <= mGame.mPlayerCount + 1) {
                                                    hp.bonusLevel = 2;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!done) {
                                setState(1);
                                player.mState = 200;
                                return;
                            }
                            if ((state.flagCluster & 0x00200000) != 0) {
                                addPlayerHighlight(mov.left, 4);
                            }
                            beginSelect(player, mov.right, false);
                            player.mState = 50;
                            return;
                        }
                        if (cmd == 6) {
                            // A failed pong or discard ends the round through 200. A failed kong
                            // only returns to 100 for a new move, and chow is not checked at all.
                            if (!mGame.tryPong(mov.right)) {
                                setState(1);
                                player.mState = 200;
                                return;
                            }
                            int target = mov.left;
                            if (target != 0) {
                                showBubble(target, 3);
                            }
                            startMove(player, mov.right, 100);
                            addPlayerHighlight(mov.left, 3);
                            player.mState = 60;
                            return;
                        }
                        if (cmd == 7) {
                            mGame.doChow();
                            int target = mov.left;
                            // A target of 0 shows the bubble for mov.source instead.
                            if (target != 0) {
                                showBubble(target, 2);
                            } else {
                                showBubble(mov.source, 10);
                            }
                            startMove(player, mov.right, 100);
                            addPlayerHighlight(mov.left, 2);
                            player.mState = 60;
                            return;
                        }
                        if (cmd == 8) {
                            if (!mGame.tryKong(mov.right)) {
                                player.mState = 100;
                                return;
                            }
                            int target = mov.left;
                            if (target != 0) {
                                showBubble(target, 1);
                            } else {
                                showBubble(mov.source, 9);
                            }
                            startMove(player, state.lastTile, 100);
                            addPlayerHighlight(mov.left, 1);
                            player.mState = 60;
                            return;
                        }
                        if (cmd == 0) {
                            beginSelect(player, mov.right, true);
                            player.mState = 50;
                            return;
                        }
                    }
                    player.mState = 100;
                }
                break;
            }

            case 50:
                if (updateMove()) {
                    // Without a valid mGuan, the seat is offered the menu with flags 4. With one,
                    // the chance to mark the dead wall follows mGuan.weight and is skipped when
                    // the weight is 0.
                    if (!player.mGuan.valid) {
                        int flags = state.flagCluster;
                        if ((flags & 0x00200000) == 0 && (flags & 0x00000004) != 0) {
                            mov.flags = 4;
                            layoutMenu(player);
                            player.mState = 45;
                            return;
                        }
                    } else {
                        int flags = state.flagCluster;
                        if ((flags & 0x00200000) == 0
                                && (flags & 0x00000004) != 0
                                && player.mGuan.weight > 0
                                && randomBelow(100) <= player.mGuan.weight) {
                            mGame.markDeadWall(state);
                            if ((state.flagCluster & 0x00200000) != 0) {
                                addPlayerHighlight(mSeatIdx, 4);
                            }
                        }
                    }
                    player.mState = 100;
                }
                break;

            case 60:
                if (updateMove()) player.mState = 100;
                break;

            case 100:
                mGame.computeMove(mov, -1, 0);
                player.mState = 30;
                // The move's left seat becomes active and is set to 30 along with the current
                // player.
                mSeatIdx = mov.left;
                mPlayers[mSeatIdx].mState = 30;
                break;

            case 200:
                // The mode switches to 100 only after the closing move animation completes.
                if (updateMove()) {
                    mMode = 100;
                }
                break;

            default:
                break;
        }
    }
}
