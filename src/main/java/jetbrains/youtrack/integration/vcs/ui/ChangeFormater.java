/*
 * Turns a change comment into markup for display. When the change carries command execution infos,
 * each command span is wrapped: failed commands become red text with their error as a hover hint,
 * and successful ones become '''+text+'''. Text between the spans is copied through unchanged.
 * When there are no infos, each non-empty line instead gets a hover hint saying the comment has no
 * command for the issue. Both paths build the hint through appendTextWithHint as ~~text|hint~~.
 */
package jetbrains.youtrack.integration.vcs.ui;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class ChangeFormater {
  private ChangeFormater() {
  }

  public static String formatCommentFor(CommonChangeDTO change) {
    // The issue id is read from the persistent Issue instance for the change's issue entity.
    return formatCommentFor(change.comment, change.commandExecutionInfos,
        ((IssueImpl) DnqUtils.getPersistentClassInstance(change.issue, "Issue")).getId(change.issue));
  }

  public static String formatCommentFor(String changeComment, Iterable<CommandExecutionInfo> commandInfos, String issueId) {
    // With no command infos the comment is only decorated line by line, so the span loop below
    // never runs on an empty sequence.
    if (Sequence.fromIterable(commandInfos).count() == 0) {
      return addTitle(changeComment, issueId);
    }
    StringBuilder sb = new StringBuilder();
    int lastEnd = 0;
    // Infos are used in iteration order. Gap text from the previous end to each start is copied
    // first. For example, "abc fixed xyz" with a span from 3 to 10 gives "abc '''+fixed+''' xyz".
    for (CommandExecutionInfo info : Sequence.fromIterable(commandInfos)) {
      sb.append(StringUtils.substring(changeComment, lastEnd, info.getStart()));
      formatCommandPart(sb, changeComment, info);
      lastEnd = info.getEnd();
    }

    // Plain substring requires the last end to lie within the comment.
    sb.append(changeComment.substring(lastEnd));
    return sb.toString();
  }

  private static void formatCommandPart(StringBuilder sb, String changeComment, CommandExecutionInfo info) {
    String commandText = StringUtils.substring(changeComment, info.getStart(), info.getEnd());
    String commandTextTrimmed = commandText == null ? null : commandText.trim();
    // Locating the trimmed text keeps the span's leading and trailing whitespace outside the
    // markup. Here that is one space on each side of "fixed".
    int startIndex = commandText.indexOf(commandTextTrimmed);
    sb.append(StringUtils.substring(commandText, 0, startIndex));
    if (info.getIsError()) {
      if (commandTextTrimmed.length() == 0) {
        // an empty command gets a space before its "_" placeholder hint
        sb.append(" ");
      }
      // An empty failed command is shown as "_" so the error hint still has something to hover
      // over.
      appendTextWithHint(sb, true, commandTextTrimmed.length() > 0 ? commandTextTrimmed : "_", info.getErrorText());
    } else {
      sb.append(StringUtils.repeat("'", 3));
      sb.append("+").append(commandTextTrimmed).append("+");
      sb.append(StringUtils.repeat("'", 3));
    }
    sb.append(StringUtils.substring(commandText, startIndex + commandTextTrimmed.length()));
  }

  /**
   * Builds "~~text|onHover~~". Error text is additionally wrapped as "+{color:red}text{color}+".
   * The builder is returned so addHint can chain.
   */
  private static StringBuilder appendTextWithHint(StringBuilder sb, boolean isError, String text, String onHover) {
    sb.append("~~");
    if (isError) {
      sb.append("+{color:red}");
    }
    sb.append(text);
    if (isError) {
      sb.append("{color}+");
    }
    sb.append("|");
    sb.append(onHover);
    sb.append("~~");
    return sb;
  }

  public static String addHint(boolean isError, String text, String onHover) {
    return appendTextWithHint(new StringBuilder(), isError, text, onHover).toString();
  }

  private static String addTitle(String changeComment, String issueId) {
    // A null or empty comment yields an empty string with no hint.
    if (changeComment == null || changeComment.length() == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    boolean isFirst = true;
    // The limit -1 keeps trailing empty strings, so trailing newlines survive. Empty lines get
    // only their separator and no hint.
    for (String lineText : changeComment.split("\n", -1)) {
      if (!isFirst) {
        sb.append("\n");
      }
      isFirst = false;
      if (lineText.length() > 0) {
        appendTextWithHint(sb, false, lineText, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeFormater.The_comment_does_not_contain_any_command_for_issue_{0}", new Object[]{issueId}));
      }
    }
    return sb.toString();
  }
}
