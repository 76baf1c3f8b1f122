// Run by DialogScriptExample: starts the Demo dialog, answers its first two nodes, goes back once,
// and prints the text of each page.
function show(step, c)
{
    java.lang.System.out.println(step + ': ' + String(c.get('page')).replace(/<[^>]*>/g, ' ').replace(/\s+/g, ' '));
    return c;
}
var c = show('start', DialogService.start('Demo', 'Demo', 'demo', '', 'en_US', {}, null));
var ref = c.get('ConversationBioRef');
c = show('Colour=blue', DialogService.response(ref, {Colour: 'blue'}, c.get('response_id')));
c = show('Name=Ada', DialogService.response(ref, {Name: 'Ada'}, c.get('response_id')));
show('back', DialogService.back(ref, {}, c.get('response_id')));
