/*
 * Links one help topic into the menu chain: parent is the node added before it and next is the one
 * after.
 */
package app.accounting;

class TopicNode {
  PageRef topic;
  private TopicNode parent;
  TopicNode next;
  String relatedTopics;

  TopicNode(PageRef t, TopicNode parent, String relatedTopics) {
    topic = t;
    this.parent = parent;
    this.relatedTopics = relatedTopics;
  }

  final TopicNode getParent() {
    return parent;
  }
}
