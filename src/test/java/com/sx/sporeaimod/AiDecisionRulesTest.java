/*
 * Tests the rules behind chatting with minds, each as a pure call with no running game. They check
 * request routing, the prompt budget plan, model reply parsing, the hourly war AI budget, the
 * token ledger, affection limits, conversation memory saved in NBT, and the personality prompt
 * text. Each test builds its own inputs, so no state is shared between tests and they can run in
 * any order.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The rules the chat with minds rests on: routing, prompt budget, reply parsing, ledger, affection, memory, personality. */
class AiDecisionRulesTest {
    /**
     * Every message routed here uses the same three flags (false, true, false). Only the message
     * text and the earlier lines passed as history change the result.
     */
    private static PromptRouteDecision route(String message, String... history) {
        return PromptRouter.route(new PromptRouter.RouteInput(false, true, false, message, List.of(history)));
    }

    @Test
    void routerGrantsOnlyTheCapabilitiesTheMessageAsksFor() {
        // With the second flag false, even an attack request comes back as plain dialogue with no
        // capabilities.
        assertEquals(PromptRouteDecision.dialogue(), PromptRouter.route(new PromptRouter.RouteInput(false, false, false, "攻击他", null)));
        // With the first flag true, only META_DECISION is granted, whatever the message asks for.
        assertEquals(Set.of(AIActionCapability.META_DECISION),
                PromptRouter.route(new PromptRouter.RouteInput(true, true, false, "召唤灾厄", null)).capabilities());
        // A request to stop fighting grants CEASEFIRE alone and no hive action.
        assertEquals(Set.of(AIActionCapability.CEASEFIRE), route("别打了，不要再攻击了").capabilities());
        // Asking for a sieger unit grants both the hive action and the calamity wish.
        assertEquals(Set.of(AIActionCapability.HIVE_ACTION, AIActionCapability.WISH_CALAMITY), route("给我一只攻城者").capabilities());
        assertEquals(AIRequestRoute.ACTION, route("please attack that zombie").route());
        // Matching is by whole word, so "skill" does not count as "kill" and the line stays
        // dialogue.
        assertEquals(AIRequestRoute.DIALOGUE, route("my skill is better").route(), "kill inside skill is no word");
        // A bare "yes" is routed by the history. The earlier attack request makes it an ACTION
        // even though a neutral line sits between.
        assertEquals(AIRequestRoute.ACTION, route("好的！", "帮我打他", "今天天气不错").route(), "yes continues the last wish");
        assertEquals(AIRequestRoute.DIALOGUE, route("好的！", "今天天气不错").route());
        // A longer sentence that only begins with "yes" does not take on the earlier wish, so it
        // stays dialogue.
        assertEquals(AIRequestRoute.DIALOGUE, route("好的，那我们明天再去挖矿吧").route(), "a long line is no bare yes");
        // With the third flag set, an empty message routes as EVENT and gets both hive
        // capabilities.
        PromptRouteDecision event = PromptRouter.route(new PromptRouter.RouteInput(false, true, true, "", null));
        assertEquals(AIRequestRoute.EVENT, event.route());
        assertEquals(Set.of(AIActionCapability.HIVE_ACTION, AIActionCapability.WISH_CALAMITY), event.capabilities());

        assertTrue(PromptRouter.isProvocation("你这个怪物"));
        assertTrue(PromptRouter.isProvocation("I HATE YOU"));
        // An insult word alone is not enough: the phrase must be aimed at the mind to count as
        // provocation.
        assertFalse(PromptRouter.isProvocation("这个怪物好可怕"), "an insult word not aimed at the mind");
        assertFalse(PromptRouter.isProvocation(null));
    }

    @Test
    void promptBudgetAdmitsSectionsInOrderAndCapsTheAnswer() {
        PromptRouter.RouteInput input = new PromptRouter.RouteInput(false, true, false, "帮我", null);
        // The dialogue route includes history only. Its output is cut from the 4096 passed in to
        // 384.
        TokenRoutingIntegrationRules.RequestPlan dialogue = TokenRoutingIntegrationRules.composeResolved(input,
                PromptRouteDecision.dialogue(), 100, 100, 100, 4096);
        assertTrue(dialogue.includeHistory() && !dialogue.includeWorldContext() && !dialogue.includeUnitKnowledge());
        assertEquals(384, dialogue.maxOutputTokens());
        PromptRouteDecision action = route("帮我");
        // The action route admits all three sections when the first three numbers are small. Its
        // output cap of 200 is kept as given.
        TokenRoutingIntegrationRules.RequestPlan full = TokenRoutingIntegrationRules.composeResolved(input, action, 100, 100, 100, 200);
        assertTrue(full.includeHistory() && full.includeWorldContext() && full.includeUnitKnowledge());
        assertEquals(200, full.maxOutputTokens());
        // With the first two numbers at 5000 and 998, history and world context still fit but unit
        // knowledge is dropped. This shows the sections are admitted in order until the budget
        // runs out. The cap of 0 is raised to 1.
        TokenRoutingIntegrationRules.RequestPlan tight = TokenRoutingIntegrationRules.composeResolved(input, action, 5000, 998, 100, 0);
        assertTrue(tight.includeHistory() && tight.includeWorldContext() && !tight.includeUnitKnowledge(), tight.toString());
        assertEquals(1, tight.maxOutputTokens());
        // At 6000 even history, the first section, is not admitted.
        assertFalse(TokenRoutingIntegrationRules.composeResolved(input, action, 6000, 0, 0, 512).includeHistory());
    }

    @Test
    void modelRepliesAreReadOnlyWhenTheyHoldTheExpectedObject() {
        // The JSON object is pulled out of a fenced block that follows leading text.
        assertEquals("hi", AIClient.replyObject("好的：```json\n{\"response\": \"hi\"}\n```").get("response").getAsString());
        // A truncated object, a top-level array and blank text all give null rather than a partial
        // result.
        assertNull(AIClient.replyObject("{\"response\": \"hi\""));
        assertNull(AIClient.replyObject("[1, 2]"));
        assertNull(AIClient.replyObject("  "));

        UUID own = UUID.randomUUID();
        UUID enemyNode = UUID.randomUUID();
        // The facts offer exactly one enemy node and an empty list where the other node list goes.
        // The trailing DEFEND case depends on that empty list.
        WarStrategyFactRules.Facts facts = new WarStrategyFactRules.Facts(UUID.randomUUID(), own, UUID.randomUUID(),
                WarPhase.MOBILIZATION, 0, 0, 0, 0, 0, 100, 1, 0, false, false, false, List.of(), List.of(enemyNode), "");
        // The reply uses the chat-completions envelope. The plan arrives as a JSON string inside
        // choices[0].message.content, escaped twice here.
        String envelope = "{\"choices\":[{\"message\":{\"content\":\"{\\\"action\\\":\\\"attack\\\",\\\"targets\\\":[\\\""
                + UUID.randomUUID() + "\\\"],\\\"doctrine\\\":{\\\"caution\\\":0.9}}\"}}]}";
        // The target in the reply is a fresh random UUID that matches no offered node. This forces
        // the fallback onto enemyNode.
        WarStrategyRuntimeRules.Decision decision = WarStrategyRuntimeRules.fromReply(envelope, facts, 40L);
        assertEquals(WarStrategyRuntimeRules.Source.PROVIDER, decision.source());
        assertEquals(List.of(enemyNode), decision.plan().targetIds(), "unknown targets fall back to the offered nodes");
        assertEquals(0.9, decision.plan().doctrine().caution(), 1e-9);
        // Each of these replies is rejected as a whole (null): DEFEND with no own node, CALAMITY,
        // an unknown action, and a reply with no action at all.
        assertNull(WarStrategyRuntimeRules.fromReply("{\"action\":\"DEFEND\"}", facts, 40L), "no own node to defend");
        assertNull(WarStrategyRuntimeRules.fromReply("{\"action\":\"CALAMITY\"}", facts, 40L));
        assertNull(WarStrategyRuntimeRules.fromReply("{\"action\":\"DANCE\"}", facts, 40L));
        assertNull(WarStrategyRuntimeRules.fromReply("{\"targets\":[]}", facts, 40L));
    }

    @Test
    void warAiBudgetAdmitsWithinTheHourAndChargesOverrunsOnce() {
        UUID mind = UUID.randomUUID();
        // The first admission at tick 100 costs 500 of the 1000 tokens and is the first of 2
        // allowed requests.
        WarAiBudgetRules.Decision first = WarAiBudgetRules.tryAdmit(null, mind, 100, 500, 2, 1000);
        assertTrue(first.allowed());
        // At tick 200, 500 already held plus 501 asked is 1001, which is over 1000, so the refusal
        // is TOKEN_LIMIT.
        assertEquals(WarAiBudgetRules.RefusalReason.TOKEN_LIMIT,
                WarAiBudgetRules.tryAdmit(first.window(), mind, 200, 501, 2, 1000).refusalReason());
        // Reconciling replaces the held 500 with the 650 actually used.
        WarAiBudgetRules.Window reconciled = WarAiBudgetRules.reconcile(first.window(), first.admission(), 650);
        assertEquals(650, reconciled.chargedTokens());
        // Reconciling the same admission a second time returns the window unchanged, so a repeated
        // report cannot charge 9999 on top.
        assertEquals(reconciled, WarAiBudgetRules.reconcile(reconciled, first.admission(), 9999), "once per admission");
        WarAiBudgetRules.Decision second = WarAiBudgetRules.tryAdmit(reconciled, mind, 300, 0, 2, 0);
        assertTrue(second.allowed());
        // Admissions at ticks 100 and 300 have used both requests, so tick 400 is refused with
        // REQUEST_LIMIT.
        assertEquals(WarAiBudgetRules.RefusalReason.REQUEST_LIMIT,
                WarAiBudgetRules.tryAdmit(second.window(), mind, 400, 0, 2, 0).refusalReason());
        // Exactly one hour after the first admission at tick 100, a request is admitted again.
        assertTrue(WarAiBudgetRules.tryAdmit(second.window(), mind, 100 + WarAiBudgetRules.HOUR_TICKS, 0, 2, 0).allowed());
        // A null mind is refused.
        assertFalse(WarAiBudgetRules.tryAdmit(null, null, 0, 0, 0, 0).allowed());
    }

    @Test
    void ledgerRecordsOnlyInAnOpenSessionAndSummarizesKnownCounts() {
        TokenUsageLedger ledger = new TokenUsageLedger();
        // The record is made before startSession, so it is dropped.
        ledger.record(AIRequestRoute.DIALOGUE, 1, 1, 1, 1, null);
        assertTrue(ledger.snapshot().isEmpty(), "closed before the server starts");
        ledger.startSession();
        ledger.record(null, 1, 1, 1, 1, null);
        // 300 entries go into a ledger that keeps 256. The oldest kept input is therefore 300 −
        // 256 = 44. Negative counts read back as −1 here.
        for (int i = 0; i < 300; i++) ledger.record(AIRequestRoute.ACTION, i, -7, i, -1, null);
        List<TokenUsageLedger.Entry> entries = ledger.snapshot();
        assertEquals(256, entries.size());
        assertEquals(44, entries.get(0).input(), "the oldest are dropped");
        assertEquals(-1, entries.get(0).output());

        List<TokenUsageLedger.Entry> mixed = new ArrayList<>();
        mixed.add(new TokenUsageLedger.Entry(0, AIRequestRoute.ACTION, 100, 20, 60, 40, null));
        mixed.add(new TokenUsageLedger.Entry(0, AIRequestRoute.DIALOGUE, 50, -1, 30, -1, null));
        mixed.add(null);
        // The null entry is skipped, so the first count is 2. The second 150 is 100 + 50. The −1
        // values mark counts that are not known.
        assertEquals(new TokenUsageLedger.Summary(2, 170, 150, 20, 100, 60, 1), TokenUsageLedger.summarize(mixed));
        // Stopping the session clears what was recorded.
        ledger.stopSession();
        assertTrue(ledger.snapshot().isEmpty());
    }

    @Test
    void affectionStaysInRangeAndNamesItsStage() {
        // A NaN start value becomes the default 50.
        HiveAffection affection = new HiveAffection(Double.NaN);
        assertEquals(50, affection.get());
        // Values are clamped to the range −100..200. The summon multiplier runs from 0.5 at the
        // bottom to 1.5 at the top.
        affection.set(1e9);
        assertEquals(200, affection.get());
        assertEquals(1.5, affection.summonMultiplier(), 1e-9);
        affection.set(-1e9);
        assertEquals(-100, affection.get());
        assertEquals("敌视", affection.stage());
        assertEquals(0.5, affection.summonMultiplier(), 1e-9);
        affection.set(60);
        assertEquals("亲近", affection.stage());
        affection.set(199);
        // 199 is above the default possessive threshold of 150, so it names the top stage.
        assertEquals("病娇执念", affection.stage(), "150 is the possessive threshold by default");
    }

    @Test
    void conversationMemoryKeepsTheLatestClippedTurnsThroughItsTag() {
        ConversationMemory memory = new ConversationMemory();
        // Thirty player lines go in, then a blank line that is not stored. The recent lines
        // therefore end with p28 and p29.
        for (int i = 0; i < 30; i++) memory.addPlayer("p" + i, i);
        memory.addPlayer("   ", 31);
        for (int i = 0; i < 7; i++) memory.addMind("m" + i, 40 + i);
        // A 500-character line from the mind is stored clipped. It reads back as 400 characters.
        memory.addMind("x".repeat(500), 50);
        assertEquals(List.of("p28", "p29"), memory.recentPlayerLines(2));
        CompoundTag tag = new CompoundTag();
        // An unrelated key is written first to show that save adds to the tag and does not replace
        // it.
        tag.m_128359_("Other", "kept");
        memory.save(tag);
        assertEquals("kept", tag.m_128461_("Other"));
        // 10 and 8 are the NBT element type ids for compound and string. The conversation keeps 24
        // turns and the recent messages keep 5.
        assertEquals(24, tag.m_128437_("Conversation", 10).size());
        assertEquals(5, tag.m_128437_("RecentMessages", 8).size());
        assertEquals(400, tag.m_128461_("LastMessage").length());
        // Of 38 stored turns (30 player, 8 mind), the last 24 are loaded. So the prompt starts at
        // p14 after the 14 oldest are dropped.
        String prompt = ConversationMemory.load(tag).toPrompt(" ");
        assertTrue(prompt.startsWith("玩家：p14\n") && prompt.contains("心智：m6\n") && prompt.contains("不要原样重复：m3 / m4"), prompt);
        // A null tag loads as an empty memory, which renders a fixed placeholder line.
        assertEquals("（你们还没有说过话）\n", ConversationMemory.load(null).toPrompt("心智娘"));
    }

    @Test
    void personalityShapesToneButNeverTheFacts() {
        List<MindPersonalityStyleTrait> traits = new ArrayList<>();
        // The traits have strengths 0 to 70 in steps of 10. A null trait is added to check that it
        // is skipped.
        for (int i = 0; i < 8; i++) traits.add(new MindPersonalityStyleTrait("t" + i, i * 10));
        traits.add(null);
        // The seven profile values sit on either side of the level boundaries: 75 reads as strong,
        // 74 and 50 as marked, 49 and 25 as light, 24 as not shown.
        String text = MindPersonalityPromptPolicy.render(new MindPersonalityProfile(75, 74, 50, 49, 25, 24, 0), traits,
                "  ", " ", MindPersonalityPromptPolicy.FormContext.MIND_GIRL);
        assertTrue(text.startsWith("七轴倾向：病娇 75（强烈）、傲娇 74（明显）、高冷 50（明显）、温柔 49（轻微）、毒舌 25（轻微）、强势 24（不表现）"), text);
        // The traits are listed strongest first, and only t7 down to t2 appear. The blank
        // description adds no advanced-description section.
        assertTrue(text.contains("风格短词（强度 0-100）：t7 70、t6 60、t5 50、t4 40、t3 30、t2 20。"), text);
        assertFalse(text.contains("高级描述"));
        // The blank stage text is reported as unknown. The girl form adds the body line and the
        // rule against inventing facts from it.
        assertTrue(text.contains("好感阶段：未知。") && text.contains("心智娘的人形身体") && text.contains("不得据此编造"), text);
        // A null profile renders as the default, which carries 85 on the first axis.
        assertTrue(MindPersonalityPromptPolicy.render(null, null, "爱说谜语", "亲近", null)
                .contains("病娇 85（强烈）") , "null is the default profile");
        // The top three axes are ordered by value. Two 60s keep their axis order, and the 55 on
        // the last axis misses the cut.
        assertEquals(List.of("高冷 90", "病娇 60", "傲娇 60"), MindPersonalityPromptPolicy.leadingAxes(
                new MindPersonalityProfile(60, 60, 90, 49, 0, 0, 55), 3));
    }
}
